/*
 * Serves the public REST endpoints for a project's Jupyter notebooks: list them, read one, create,
 * update or delete one, clear its outputs, list its active sessions and unload a session. Every
 * handler checks the caller through checkPermAndCanCreateWebContent, with READ_CONF for reads and
 * WRITE_CONF for changes. Changes run in a write transaction from beginWriteForAPI that is
 * committed with a descriptive message, while checks and lookups use short read transactions.
 * Active sessions are attached to notebook entries with addActiveSessions outside any transaction,
 * and non-admin callers see only their personal sessions. After create and update, the handler
 * re-reads the stored notebook through getNotebookMandatory and returns it.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/jupyter-notebooks")
public class PublicAPIJupyterNotebooksController extends PublicAPIControllerBase {

    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private ProjectsService projectsService;
    @Autowired private IJupyterService jupyterService;
    @Autowired private TaggingService taggingService;
    @Autowired private PubSubService pubSub;

    /**
     * Response shape for one notebook in the list, copying selected fields of a list entry. Active
     * sessions are not included, even though the listing can filter on them.
     */
    public static class PublicAPIJupyterNotebookListItem {
        public final String projectKey;
        public final String name;
        public final List<String> tags;
        public final long lastModifiedOn;
        public final String language;
        public final JupyterUtils.DisplayKernelSpec kernelSpec;

        public PublicAPIJupyterNotebookListItem(JupyterUtils.JupyterNotebookListEntry entry) {
            this.projectKey = entry.projectKey;
            this.name = entry.name;
            this.tags = entry.tags;
            this.lastModifiedOn = entry.lastModifiedOn;
            this.language = entry.language;
            this.kernelSpec = entry.displayKernelSpec;
        }
    }

    @AuditedCall({"msgType", "jupyter-notebooks-list", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method={RequestMethod.GET})
    public void listJupyterNotebooks(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @RequestParam(value = "active", defaultValue = "false", required = false) boolean active) throws IOException, DKUSecurityException {

        // Both values are assigned inside the read transaction but are used after it closes, so
        // they are declared here.
        final AuthCtx authCtx;
        final List<JupyterUtils.JupyterNotebookListEntry> notebooks;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            notebooks = jupyterService.list(authCtx, projectKey);
        }

        // Admins get sessions of all users attached to each entry; everyone else gets only their
        // own.
        boolean onlyPersonalSessions = !authCtx.isAdmin();
        // Sessions are attached after the read transaction has closed, so the entries must be
        // complete before this call.
        jupyterService.addActiveSessions(authCtx, notebooks, onlyPersonalSessions);

        // With active=false every notebook is kept; with active=true only entries with at least
        // one visible session are kept. For example, three notebooks where one has a session for
        // this caller give three items or one item.
        final List<PublicAPIJupyterNotebookListItem> result = notebooks.stream()
                .filter(notebook -> !active || !notebook.activeSessions.isEmpty())
                .map(PublicAPIJupyterNotebookListItem::new)
                .collect(Collectors.toList());
        writeJSON(resp, result);
    }

    @AuditedCall({"msgType", "jupyter-notebooks-get", "projectKey", "${projectKey}", "notebookName", "${notebookName}"})
    @RequestMapping(value="/{notebookName}", method={RequestMethod.GET})
    public void getJupyterNotebook(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String notebookName) throws IOException, DKUSecurityException {

        // Here the notebook is loaded while this read transaction is still open; after create and
        // update, the same helper runs once the write transaction has closed.
        final JupyterUtils.NotebookSafeForWritingNew notebook;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            notebook = getNotebookMandatory(projectKey, notebookName);
        }

        writeJSON(resp, notebook);
    }

    @AuditedCall({"msgType", "jupyter-notebooks-update", "projectKey", "${projectKey}", "notebookName", "${notebookName}"})
    @RequestMapping(value = "/{notebookName}", method = { RequestMethod.PUT })
    @ResponseStatus(HttpStatus.OK)
    public void updateJupyterNotebook(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey,
                                      @PathVariable String notebookName,
                                      @RequestBody JupyterUtils.NotebookSafeForWritingNew newNotebook) throws IOException, DKUSecurityException {

        // In this handler the caller comes from the write transaction itself, not from
        // getTicketOrKey as in the other handlers.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = t.getUser();
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Beyond WRITE_CONF, the caller must also pass the safe-code check before the notebook
            // content is replaced.
            authCtx.failIfNoSafeCode("update a Jupyter notebook");
            // PUT only replaces an existing notebook; a missing name gives NotFoundException, and
            // new notebooks go through the POST handler.
            if (!jupyterService.exists(projectKey, notebookName)) {
                throw new NotFoundException("Notebook '" + notebookName + "' doesn't exist in " + projectKey);
            }
            // The modifier is recorded on the incoming body before it is saved, so the stored
            // notebook carries the caller's identifier.
            jupyterService.setModifiedBy(newNotebook, authCtx.getIdentifier());
            jupyterService.saveNotebook(projectKey, notebookName, newNotebook);
            // The change event is queued to publish after the transaction, and the tagging service
            // is told about the tags now stored for this notebook.
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.JUPYTER_NOTEBOOK, projectKey, notebookName, authCtx,
                    TaggableObjectChangedEvent.ActionType.JUPYTER_NOTEBOOK_EDIT));
            taggingService.onObjectSaved(projectKey, jupyterService.getTags(projectKey, notebookName));

            t.commit("Updated Jupyter notebook '" + notebookName + "'");
        }

        // The response re-reads the notebook from storage after commit, so the caller sees what
        // was saved rather than the raw request body.
        writeJSON(resp, getNotebookMandatory(projectKey, notebookName));
    }

    @AuditedCall({"msgType", "jupyter-notebooks-create", "projectKey", "${projectKey}", "notebookName", "${notebookName}"})
    @RequestMapping(value = "/{notebookName}", method = RequestMethod.POST)
    @ResponseStatus(value = HttpStatus.OK)
    public void createJupyterNotebook(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey,
                                      @PathVariable String notebookName,
                                      @RequestBody JupyterUtils.NotebookSafeForWritingNew newNotebook) throws IOException, DKUSecurityException {

        // The language is read from the body's kernelspec metadata before any transaction or
        // permission check. A missing or blank language stops creation with
        // IllegalArgumentException.
        String language = getLanguageForNotebook(newNotebook);
        if (StringUtils.isBlank(language)) {
            throw new IllegalArgumentException("Couldn't create notebook, missing language information in kernelspec");
        }

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // Unlike the update handler, the caller is resolved through getTicketOrKey while the
            // write transaction is open.
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            authCtx.failIfNoSafeCode("create a Jupyter notebook");
            // Licensing is checked for the requested language before the notebook is installed, so
            // a refused language leaves nothing written.
            jupyterService.checkLicenceForLanguage(authCtx, language);
            jupyterService.installNotebookFromFile(authCtx, projectKey, notebookName, null, newNotebook);
            t.commit("Created Jupyter notebook '" + notebookName + "'");
        }

        writeJSON(resp, getNotebookMandatory(projectKey, notebookName));
    }

    @AuditedCall({"msgType", "jupyter-notebooks-delete", "projectKey", "${projectKey}", "notebookName", "${notebookName}"})
    @RequestMapping(value = "/{notebookName}", method = RequestMethod.DELETE)
    public void deleteJupyterNotebook(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey,
                                      @PathVariable String notebookName) throws IOException, DKUSecurityException, CodedException {

        // The same message is used both as the commit message and as the response text.
        final String commitMessage = "Deleted Jupyter notebook '" + notebookName + "'";

        final AuthCtx authCtx;
        // The privilege check runs in its own read transaction so that sessions can be unloaded
        // afterwards outside any transaction, before the write transaction that deletes the
        // notebook.
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        jupyterService.unloadNotebookSessionsBeforeDeletion(authCtx, projectKey, notebookName);

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The deletion is attributed to the user of the write transaction, not to the authCtx
            // resolved above.
            jupyterService.delete(projectKey, notebookName, t.getUser());
            t.commit(commitMessage);
        }

        writeMessage(resp, commitMessage);
    }

    @AuditedCall({"msgType", "jupyter-notebooks-clear-outputs", "projectKey", "${projectKey}", "notebookName", "${notebookName}"})
    @RequestMapping(value = "/{notebookName}/outputs", method = RequestMethod.DELETE)
    public void deleteJupyterNotebookOutputs(HttpServletRequest req, HttpServletResponse resp,
                                             @PathVariable String projectKey,
                                             @PathVariable String notebookName) throws IOException, DKUSecurityException {
        final String commitMessage = "Cleared outputs for Jupyter notebook '" + notebookName + "'";
        final AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        try (RWTransaction rwt = transactionService.beginWriteForAPI(req)) {
            // A commit happens only when deleteOutputs returns true; the response carries the same
            // message either way.
            if (jupyterService.deleteOutputs(projectKey, notebookName, authCtx)) {
                rwt.commitV(commitMessage);
            }
        }
        writeMessage(resp, commitMessage);
    }

    @AuditedCall({"msgType", "jupyter-notebook-sessions", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{notebookName}/sessions", method = RequestMethod.GET)
    public void getJupyterNotebookActiveSessions(HttpServletRequest req, HttpServletResponse resp,
                                                 @PathVariable String projectKey,
                                                 @PathVariable String notebookName) throws DKUSecurityException, IOException {
        final AuthCtx authCtx;
        // As in the listing, only admins may see sessions of other users for this notebook.
        final boolean onlyPersonalSessions;
        final JupyterUtils.JupyterNotebookListEntry notebook;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            onlyPersonalSessions = !authCtx.isAdmin();
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // The entry is fetched inside the read transaction, but its sessions are attached
            // after the transaction closes.
            notebook = jupyterService.getMandatoryUnsafe(projectKey, notebookName, false);
        }
        // The single entry is wrapped in a one-element list because addActiveSessions works on
        // lists; it fills the entry's activeSessions in place.
        jupyterService.addActiveSessions(authCtx, Collections.singletonList(notebook), onlyPersonalSessions);
        // Only the session list is returned, not the notebook entry.
        writeJSON(resp, notebook.activeSessions);
    }

    @AuditedCall({"msgType", "jupyter-notebooks-unload", "projectKey", "${projectKey}", "notebookName", "${notebookName}"})
    @RequestMapping(value = "/{notebookName}/sessions/{sessionId:.+}", method = { RequestMethod.DELETE })
    @ResponseStatus(HttpStatus.OK)
    public void unloadJupyterNotebook(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey,
                                      @PathVariable String notebookName,
                                      @PathVariable String sessionId) throws DKUSecurityException, IOException {

        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The session id must match one of the sessions visible to the caller. With
            // personal-only filtering for non-admins, a non-admin gets NotFoundException for
            // another user's session id.
            JupyterUtils.JupyterNotebookListEntry notebook = jupyterService.getMandatoryUnsafe(projectKey, notebookName, false);
            jupyterService.addActiveSessions(authCtx, Collections.singletonList(notebook), !authCtx.isAdmin());
            if (notebook.activeSessions.stream().noneMatch(session -> sessionId.equals(session.sessionId))) {
                throw new NotFoundException("Session '" + sessionId + "' does not match any active session for notebook '"
                        + notebookName + "' in project " + projectKey);
            }
        }
        // The unload runs after the read transaction has closed, and its result is written as the
        // response body.
        writeJSON(resp, jupyterService.unloadSession(sessionId));
    }

    /**
     * Returns null when the kernelspec metadata is absent or has no "language" key; the caller
     * treats that the same as a blank language.
     */
    private String getLanguageForNotebook(JupyterUtils.NotebookSafeForWritingNew newNotebook) {
        final JsonObject kernelSpec = JupyterUtils.safeGetMetadataJsonObject(newNotebook, "kernelspec");
        if (kernelSpec != null && kernelSpec.has("language")) {
            return kernelSpec.get("language").getAsString();
        }
        return null;
    }

    /**
     * Loads the stored notebook through retrieveOrBeginRead, so callers may invoke it with or
     * without a read transaction already open.
     */
    private JupyterUtils.NotebookSafeForWritingNew getNotebookMandatory(String projectKey, String notebookName) throws IOException {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return jupyterService.loadNotebook(projectKey, notebookName, true);
        }
    }
}
