/*
 * Manages code studio definitions, stored as JSON in the project config, and their workspace
 * folders on disk. Reads and writes go through TransactionContext, so most methods need a
 * transaction on the calling thread. The _NT methods either open their own transaction or need
 * none. Creation is a sequence: createNoSave builds the object, save writes it, and postCreate_NT
 * makes the workspace. Deletion also runs in two steps: preDelete_NT stops the pod, then delete
 * removes the JSON and schedules removal of the workspace.
 */
package com.daltetra.dip.codestudio.object;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * Code studios of projects: their definitions, read and written in the thread's transaction, and
 * their workspaces ({@code code-studios/<KEY>/<id>/} of the data directory).
 */
@Service
public class CodeStudioObjectsService {
    static DKULogger logger = DKULogger.getLogger("dku.codestudios");

    @Autowired private IPermissionsService permissionsService;
    @Autowired private UsersService usersService;
    @Autowired private TransactionService transactionService;
    @Autowired private CodeStudioTemplatesService codeStudioTemplatesService;
    @Autowired private CodeStudioRuntimeManager codeStudioRuntimeManager;
    @Autowired private FutureService futureService;

    /**
     * Path relative to the transaction's root, e.g. project SALES and id ab12cd34 give
     * projects/SALES/code-studios/ab12cd34.json.
     */
    static String path(String projectKey, String id) {
        return "projects/" + projectKey + "/code-studios/" + id + ".json";
    }

    public CodeStudioObject getOrNullUnsafe(String projectKey, String id) {
        // Rejected ids and keys (blank, containing a slash, or an id starting with a dot) return
        // null without a read. This keeps the path pointing at one file directly inside the
        // project's code-studios folder.
        if (StringUtils.isBlank(id) || id.contains("/") || id.startsWith(".") || StringUtils.isBlank(projectKey) || projectKey.contains("/")) return null;
        return TransactionContext.retrieve().readObjectUnsafe(path(projectKey, id), CodeStudioObject.class);
    }

    public CodeStudioObject getMandatory(String projectKey, String id) {
        CodeStudioObject cs = getOrNullUnsafe(projectKey, id);
        // Same checks as getOrNullUnsafe, but a missing or rejected id becomes a
        // NotFoundException.
        if (cs == null) throw new NotFoundException("Code studio '" + id + "' in '" + projectKey + "' doesn't exist");
        return cs;
    }

    /** Whether the caller may work in the code studio: its owner, or an admin. */
    public boolean hasFullAccess(AuthCtx authCtx, String projectKey, String id) {
        CodeStudioObject cs = getOrNullUnsafe(projectKey, id);
        if (cs == null) return false;
        // Ownership compares logins exactly. A caller with no associated user can pass only as an
        // admin.
        return permissionsService.isAdmin(authCtx) || (authCtx.getAssociatedDSSUser() != null && authCtx.getAssociatedDSSUser().equals(cs.owner));
    }

    public List<CodeStudioObject.ListItem> listHeads(AuthCtx authCtx, String projectKey) {
        // Builds one ListItem per JSON name in the folder, in the order listJsonNames returns
        // them.
        return TransactionContext.retrieve().listJsonNames("projects/" + projectKey + "/code-studios").stream()
                .map(id -> new CodeStudioObject.ListItem(getOrNullUnsafe(projectKey, id))).collect(Collectors.toList());
    }

    /** A new code studio owned by the caller; a random id when none is given. */
    public CodeStudioObject createNoSave(AuthCtx authCtx, String projectKey, String id, String name, String templateId) {
        if (codeStudioTemplatesService.getOrNullUnsafe(templateId) == null) throw new NotFoundException("Code studio template '" + templateId + "' doesn't exist");
        // A given id must be non-blank, contain no slash or backslash, and not start with a dot. A
        // null id means one is generated.
        if (id != null && (StringUtils.isBlank(id) || id.contains("/") || id.contains("\\") || id.startsWith("."))) throw ErrorContext.iaef("Invalid code studio id %s", id);
        CodeStudioObject cs = new CodeStudioObject();
        cs.projectKey = projectKey;
        // The generated id is the first 8 hex digits of a random UUID, e.g. 3f2a9c1e-… gives
        // 3f2a9c1e. Uniqueness is checked only later, when save runs with isNew.
        cs.id = id != null ? id : UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        cs.name = name;
        cs.templateId = templateId;
        cs.owner = authCtx.getAssociatedDSSUser();
        cs.createdOn = System.currentTimeMillis();
        return cs;
    }

    public CodeStudioObject save(CodeStudioObject cs, boolean isNew) {
        // With isNew, an existing file with the same id is refused; with false, that file is
        // overwritten.
        if (isNew && getOrNullUnsafe(cs.projectKey, cs.id) != null) throw ErrorContext.iaef("Code studio %s already exists", cs.id);
        TransactionContext.retrieveWrite().writeObject(path(cs.projectKey, cs.id), cs);
        return cs;
    }

    /** Makes the workspace; warns when the template's image is not built yet. */
    public void postCreate_NT(AuthCtx authCtx, CodeStudioObject cs, InfoMessage.InfoMessages messages) throws IOException {
        // createDirectories also succeeds when the folder already exists.
        java.nio.file.Files.createDirectories(getWorkspace(cs.projectKey, cs.id).toPath());
        // A missing build only produces a warning here; restart is what fails if the build is
        // still missing then.
        if (codeStudioTemplatesService.getLastBuild(cs.templateId) == null) {
            messages.addMessage(InfoMessage.of(InfoMessage.Severity.WARNING, null, "Template not built",
                    "Build code studio template " + cs.templateId + " before starting the code studio"));
        }
    }

    public CodeStudioObject changeOwner(AuthCtx authCtx, String projectKey, String id, String newOwner) {
        CodeStudioObject cs = getMandatory(projectKey, id);
        // The new owner must be an existing internal user; otherwise nothing is written.
        if (usersService.getInternalUserOrNullUnsafe(newOwner) == null) throw ErrorContext.iaef("User %s does not exist", newOwner);
        cs.owner = newOwner;
        return save(cs, false);
    }

    /** Stops the code studio if it runs, waiting for it at most timeoutMs. */
    public void preDelete_NT(AuthCtx authCtx, String projectKey, String id, long timeoutMs) throws Exception {
        CodeStudioObject cs;
        // The definition is read in its own short read transaction, so no transaction is held
        // during the wait below.
        try (Transaction t = transactionService.beginRead()) {
            cs = getMandatory(projectKey, id);
        }
        // Returns at once when the pod is already gone; getState reports STOPPED when kubectl
        // answers NotFound.
        if (codeStudioRuntimeManager.getState(authCtx, cs).state == CodeStudioRuntime.State.STOPPED) return;
        FutureResponse<CodeStudioRuntime.CodeStudioUIState> fr = codeStudioRuntimeManager.stop(authCtx, cs, "deletion");
        // Polls the stop job every 100 ms until it finishes, the timeout passes, or the job is no
        // longer known. All three cases return without error, so after a timeout the pod may still
        // be stopping.
        long end = System.currentTimeMillis() + timeoutMs;
        while (fr.alive && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            FutureResponse<CodeStudioRuntime.CodeStudioUIState> update = futureService.getProgress(fr.jobId);
            if (update == null) break;
            fr = update;
        }
    }

    public void delete(AuthCtx authCtx, String projectKey, String id) {
        // Throws NotFoundException first, so deleting a missing studio fails before anything is
        // written or scheduled.
        getMandatory(projectKey, id);
        TransactionContext.retrieveWrite().delete(path(projectKey, id));
        // The workspace is removed only after the commit, so a rolled-back deletion keeps its
        // files. deleteQuietly swallows any failure to remove them.
        TransactionContext.retrieveWrite().afterCommit(() -> FileUtils.deleteQuietly(getWorkspace(projectKey, id)));
    }

    /** The folder the code studio's files live in while it runs. */
    public static java.io.File getWorkspace(String projectKey, String id) {
        // For example, project SALES and id ab12cd34 give <data dir>/code-studios/SALES/ab12cd34.
        return ApplicationConfigurator.getFile("code-studios", projectKey, id);
    }

    /** The code studio or null, read as the thread's transaction allows. */
    public CodeStudioObject getOrNull(String projectKey, String id) {
        return getOrNullUnsafe(projectKey, id);
    }

    public List<CodeStudioObject> listUnsafe(String projectKey) {
        // Unlike listHeads, ids whose read gives null are dropped from the result.
        return TransactionContext.retrieve().listJsonNames("projects/" + projectKey + "/code-studios").stream()
                .map(id -> getOrNullUnsafe(projectKey, id)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public int approximateCount(String projectKey) {
        // Counts JSON names without reading them, so entries that would read as null are counted
        // too.
        return TransactionContext.retrieve().listJsonNames("projects/" + projectKey + "/code-studios").size();
    }
}
