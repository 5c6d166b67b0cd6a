/*
 * Keeps LLM-type versions inside the SavedModel record itself rather than in folders, so every
 * change is a list edit followed by savedModelsDAO.save. The two create methods open and commit
 * their own write transaction as the logged-in user. The delete and activate methods only save,
 * and rely on a transaction the thread already holds. getInlineVersion is the shared lookup that
 * turns an unknown id into NotFoundException before anything is changed.
 */
package com.daltetra.dip.analysis.ml.llm;

import java.util.Iterator;

import javax.annotation.Nullable;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.SMStatus;
import com.daltetra.dip.analysis.ml.SMVersionHeader;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

/**
 * The versions of LLM saved models, kept in the saved model's settings ({@code inlineVersions}); the same rules
 * serve agents and retrieval-augmented LLMs. Changes are made in the thread's transaction.
 */
@Service
public class LLMSMMgmtService {
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private FlowZonesService flowZonesService;

    /** A version with no trained model: the snippet tells no training. */
    public static class LLMVersionSnippet implements SMVersionHeader.VersionSnippet {
        /**
         * Left at its defaults because inline versions carry no training, so start and end stay 0.
         */
        public SMVersionHeader.TrainInfo trainInfo = new SMVersionHeader.TrainInfo();

        @Override
        public SMVersionHeader.TrainInfo getTrainInfo() {
            return trainInfo;
        }
    }

    /**
     * Creates, in its own transaction, an LLM-like saved model (agent, retrieval-augmented LLM) with its first
     * version (active) when one is given, in the zone when one is named.
     */
    public SavedModel createInlineSavedModel(AuthCtx authCtx, String projectKey, SavedModelType type, String name, @Nullable String zoneId,
                                             @Nullable SavedModelInlineVersion firstVersion) {
        // Checked before the transaction opens, so a blank name fails without touching the store.
        if (StringUtils.isBlank(name)) throw new IllegalArgumentException("Required field 'name' is missing.");
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            projectsService.getMandatoryUnsafe(projectKey);
            SavedModel sm = new SavedModel();
            sm.projectKey = projectKey;
            // Draws 8 random letters and digits until no saved model of the project has that id.
            do {
                sm.id = RandomStringUtils.randomAlphanumeric(8);
            } while (savedModelsDAO.exists(projectKey, sm.id));
            sm.name = name;
            sm.savedModelType = type;
            sm.creationTag = new VersionTag(authCtx.getIdentifier());
            // The caller must set firstVersion.versionId beforehand: it becomes the active version
            // as is, and unlike createInlineVersion this method does not assign it.
            if (firstVersion != null) {
                firstVersion.creationTag = new VersionTag(authCtx.getIdentifier());
                sm.inlineVersions.add(firstVersion);
                sm.activeVersion = firstVersion.versionId;
            }
            // Saved before the zone attachment, which refers to the model by project key and id.
            savedModelsDAO.save(sm);
            if (StringUtils.isNotBlank(zoneId)) {
                flowZonesService.attachObjectToZoneWithImpacts(zoneId, projectKey, new SmartObjectRef(TaggableType.SAVED_MODEL, projectKey, sm.id), true);
            }
            // Commits the creation and the zone attachment together. An exception before this line
            // leaves the try block without committing.
            t.commitV("Created %s %s (id: %s)", type, name, sm.getFullId());
            return sm;
        }
    }

    /** Adds a version in its own transaction; it becomes active when the model has none. */
    public void createInlineVersion(AuthCtx authCtx, SavedModel sm, String versionId, SavedModelInlineVersion version) {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Works on a fresh copy read inside the write transaction rather than on the caller's
            // sm, so changes stored since the caller loaded it are kept.
            SavedModel current = savedModelsDAO.getMandatoryUnsafe(sm.projectKey, sm.id);
            // Duplicate ids are refused before anything is changed.
            if (current.inlineVersions.stream().anyMatch(v -> versionId.equals(v.versionId))) {
                throw new IllegalArgumentException("Saved model " + sm.getFullId() + " already has a version " + versionId);
            }
            // Overwrites whatever versionId the version object carried.
            version.versionId = versionId;
            current.inlineVersions.add(version);
            if (current.activeVersion == null) current.activeVersion = versionId;
            savedModelsDAO.save(current);
            t.commitV("Created version %s of %s", versionId, sm.getFullId());
            // The caller's sm is updated only after the commit, so on failure it stays as it was.
            // Afterwards it shares the inlineVersions list object with the stored copy.
            sm.inlineVersions = current.inlineVersions;
            sm.activeVersion = current.activeVersion;
        }
    }

    /**
     * Reads only the given record, with no transaction or disk access. Headers follow the order of
     * inlineVersions, and each snippet has zero times.
     */
    public static SMStatus getStatus_NT(SavedModel sm) {
        SMStatus ret = new SMStatus();
        for (SavedModelInlineVersion v : sm.inlineVersions) {
            SMVersionHeader<LLMVersionSnippet> h = new SMVersionHeader<>();
            h.versionId = v.versionId;
            h.active = v.versionId.equals(sm.activeVersion);
            h.snippet = new LLMVersionSnippet();
            ret.versions.add(h);
        }
        return ret;
    }

    public void deleteLLMGenericModelVersion(AuthCtx authCtx, SavedModel sm, String versionId, boolean force) {
        // Forwards to deleteInlineVersion with this service's DAO, inside the thread's
        // transaction.
        deleteInlineVersion(savedModelsDAO, sm, versionId, force);
    }

    public void setLLMGenericVersionActive(SavedModel sm, String versionId) {
        // Forwards to setInlineVersionActive with this service's DAO.
        setInlineVersionActive(savedModelsDAO, sm, versionId);
    }

    public static SavedModelInlineVersion getInlineVersion(SavedModel sm, String versionId) {
        // The first match wins, and no match throws NotFoundException.
        return sm.inlineVersions.stream().filter(v -> v.versionId.equals(versionId)).findFirst()
                .orElseThrow(() -> new NotFoundException("Saved model " + sm.getFullId() + " has no version " + versionId));
    }

    /** Removes the version; the active one only when forced. */
    public static void deleteInlineVersion(SavedModelsDAO dao, SavedModel sm, String versionId, boolean force) {
        // Called for its NotFoundException, so an unknown id fails before the record is touched.
        getInlineVersion(sm, versionId);
        if (versionId.equals(sm.activeVersion) && !force) {
            throw new IllegalArgumentException("Version " + versionId + " is the active version of " + sm.getFullId() + ": it cannot be deleted");
        }
        // Removes every entry with that id, so duplicate entries would all go.
        for (Iterator<SavedModelInlineVersion> it = sm.inlineVersions.iterator(); it.hasNext();) {
            if (it.next().versionId.equals(versionId)) it.remove();
        }
        // Forcing the deletion of the active version leaves no active version; no other version is
        // promoted.
        if (versionId.equals(sm.activeVersion)) sm.activeVersion = null;
        // Saves the caller's sm as given, unlike createInlineVersion, which reads the record
        // again.
        dao.save(sm);
    }

    public static void setInlineVersionActive(SavedModelsDAO dao, SavedModel sm, String versionId) {
        // The same existence check as for deletion; making the active version active again still
        // saves.
        getInlineVersion(sm, versionId);
        sm.activeVersion = versionId;
        dao.save(sm);
    }
}
