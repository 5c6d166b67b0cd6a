/*
 * Deletes saved models as the calling user, one write transaction per requested item. For each
 * item, delete_NT checks the type, the caller's WRITE_CONF privilege on the item's project and
 * that the model exists. It then removes the recipes of that project that output the model,
 * removes the model and commits. After the commit it deletes the model's folder on disk, outside
 * the transaction. DeletionResult gathers the refs deleted and the file errors that did not stop
 * the loop, plus optional warnings.
 */
package com.daltetra.dip.server.services;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * Deleting objects of projects.
 */
@Service
public class TaggableObjectsDeletionService {
    static DKULogger logger = DKULogger.getLogger("dku.taggableobjects.deletion");

    @Autowired private TransactionService transactionService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private RecipesDAO recipesDAO;

    /** What else goes with a deleted object: its stored data, its metastore table. */
    public static class DeletionOptions {
        public boolean dropData;
        public boolean dropMetastoreTable;
    }

    /** One object to delete. */
    public static class DeletionRequestItem extends TaggableObjectRef {
        public DeletionRequestItem(String projectKey, ITaggingService.TaggableType type, String id) {
            super(projectKey, type, id);
        }

        @Override
        public boolean equals(Object o) {
            // Equality ignores workspaceKey, unlike TaggableObjectRef, so the same object
            // requested from two workspaces is one item in a set.
            return o instanceof DeletionRequestItem d && Objects.equals(projectKey, d.projectKey) && type == d.type && Objects.equals(id, d.id);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields equals compares, keeping hash-based sets consistent.
            return Objects.hash(projectKey, type, id);
        }
    }

    /** The objects deleted, and those that could not be, with why. */
    public static class DeletionResult {
        public List<TaggableObjectRef> deleted = new ArrayList<>();
        public List<String> errors = new ArrayList<>();
        /** What went wrong without failing the whole deletion; null when nothing did. */
        public InfoMessage.InfoMessages warnings;

        /**
         * Creates the holder on first use, so warnings stays null when nothing was reported;
         * returns this for chaining.
         */
        public DeletionResult withWarningV(InfoMessage.MessageCode code, String fmt, Object... args) {
            if (warnings == null) warnings = new InfoMessage.InfoMessages();
            warnings.withWarningV(code, fmt, args);
            return this;
        }
    }

    /**
     * Deletes the objects, each in its own commit, as the caller, who needs the WRITE_CONF right on their projects. A
     * saved model goes with the recipes that write it and its versions' files.
     */
    public DeletionResult delete_NT(Set<DeletionRequestItem> items, Map<DeletionRequestItem, TaggableObject> objects, String contextProjectKey,
            Set<TaggableObjectRef> ignored, AuthCtx authCtx) throws Exception {
        DeletionResult ret = new DeletionResult();
        // Items go in the set's iteration order; an exception on one item ends the call, and items
        // already committed stay deleted.
        for (DeletionRequestItem item : items) {
            // Any type other than saved model throws, even if earlier items were already deleted.
            if (item.type != ITaggingService.TaggableType.SAVED_MODEL) {
                throw new IllegalArgumentException("Objects of type " + item.type + " cannot be deleted here");
            }
            // The privilege check, the existence check and the deletions share this transaction,
            // so a failed check throws before anything of this item is deleted.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                permissionsService.checkProjectPrivileges(authCtx, item.projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
                // Called only for its check; the returned model is not kept.
                savedModelsDAO.getMandatory(item.projectKey, item.id);
                for (SerializedRecipe r : recipesDAO.listUnsafe(item.projectKey)) {
                    // An output matches when its ref is the bare id or the project-qualified form:
                    // model abc in project P matches abc or P.abc. Only recipes of the item's own
                    // project are scanned.
                    if (r.getFlatOutputs().stream().anyMatch(o -> item.id.equals(o.ref) || (item.projectKey + "." + item.id).equals(o.ref))) {
                        recipesDAO.delete(item.projectKey, r.name);
                    }
                }
                // The model goes after the recipes that write it, and all of them go in the same
                // commit.
                savedModelsDAO.delete(item.projectKey, item.id);
                t.commit("Deleted saved model " + item.projectKey + "." + item.id);
            }
            // Files are removed after the commit. A failure is logged and added to errors, but the
            // model still counts as deleted.
            try {
                FileUtils.deleteDirectory(FullModelId.getSavedModelFolder(item.projectKey, item.id));
            } catch (IOException e) {
                logger.warn("Could not remove the versions of " + item.projectKey + "." + item.id, e);
                ret.errors.add("Could not remove the versions' files: " + e.getMessage());
            }
            ret.deleted.add(new TaggableObjectRef(item.projectKey, item.type, item.id));
        }
        return ret;
    }
}
