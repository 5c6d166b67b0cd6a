/*
 * Exposes three deprecated REST endpoints under a project's notebooks path: list the notebooks
 * that have live sessions, fetch one notebook's metadata, and unload one session. Each handler
 * opens a read transaction, resolves the caller's auth context and checks project privileges
 * before touching notebook data; a failed check throws and try-with-resources closes the
 * transaction. The list and get handlers add session and kernel-spec data after the transaction
 * closes, while unload checks sessions inside it and unloads only after it closes. ActiveNotebook
 * turns a notebook list entry into the JSON body.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/notebooks")
/**
 * Public rest API controller for Jupyter-hosted notebooks
 */
public class PublicAPINotebooksController extends PublicAPIControllerBase {

    /**
     * Response shape for both list and get, built once from an entry after the service has filled
     * in its session and kernel data.
     */
    public static class ActiveNotebook {
        public final String name;
        public final String projectKey;
        public final List<String> tags;
        public final String creator;
        public final String language;
        public final String associatedRecipe;
        public final String analyzedDataset;
        public final long lastModifiedOn;
        public final List<JupyterUtils.ActiveSession> activeSessions;

        ActiveNotebook(JupyterUtils.JupyterNotebookListEntry notebook) {
            this.name = notebook.getId();
            this.projectKey = notebook.getProjectKey();
            // Tags are copied into a new list, but activeSessions below is the entry's own list,
            // not a copy.
            this.tags = Lists.newArrayList(notebook.tags);
            this.creator = notebook.creator;
            this.language = notebook.language;
            this.associatedRecipe = notebook.associatedRecipe;
            this.analyzedDataset = notebook.analyzedDataset;
            this.lastModifiedOn = notebook.lastModifiedOn;
            this.activeSessions = notebook.activeSessions;
        }
    }

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IJupyterService jupyterService;

    @Deprecated
    @AuditedCall(value = { "msgType", "notebooks-list", "projectKey", "${projectKey}" })
    @RequestMapping(value = "/active", method = RequestMethod.GET)
    public void listNotebooks(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws DKUSecurityException, IOException {
        // Declared outside the try block so both stay usable after the transaction has closed.
        AuthCtx authCtx;
        List<JupyterUtils.JupyterNotebookListEntry> notebookEntries;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // READ_CONF is enough for listing; a caller without it gets DKUSecurityException and
            // nothing is listed.
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});

            notebookEntries = jupyterService.list(authCtx, projectKey);
        }
        // Active sessions and kernel specs are looked up outside of the transaction
        jupyterService.addActiveSessions(authCtx, notebookEntries);
        jupyterService.addKernelSpecInfo(authCtx, notebookEntries);
        // Keeps only entries with at least one session; for example, with five notebooks of which
        // two have sessions, the response is an array of two, and with none it is an empty JSON
        // array.
        List<ActiveNotebook> notebooks = Lists.newArrayList();
        for (JupyterUtils.JupyterNotebookListEntry notebook : notebookEntries) {
            if (!notebook.activeSessions.isEmpty()) {
                notebooks.add(new ActiveNotebook(notebook));
            }
        }
        writeJSON(resp, notebooks);
    }

    @Deprecated
    @AuditedCall(value = { "msgType", "notebooks-get", "projectKey", "${projectKey}", "notebookName", "${notebookName}" })
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam String notebookName) throws DKUSecurityException, IOException {
        AuthCtx authCtx;
        JupyterUtils.JupyterNotebookListEntry notebook;
        // Authentication, the privilege check and the lookup share one read transaction, and only
        // the kernel-spec step runs after it.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});

            // This lookup takes no auth context, so the READ_CONF check above is the per-caller
            // gate for this call.
            notebook = jupyterService.getOrNullUnsafe(projectKey, notebookName);
            // A missing notebook ends the call with NotFoundException inside the transaction, so
            // nothing is written to the response.
            if (notebook == null) {
                throw new NotFoundException("Notebook '" + notebookName + "' in '" + projectKey + "' doesn't exist");
            }
        }
        // Wrapped in a one-element list because the service enriches lists of entries.
        jupyterService.addKernelSpecInfo(authCtx, Lists.newArrayList(notebook));
        writeJSON(resp, new ActiveNotebook(notebook));
    }

    @Deprecated
    @AuditedCall(value = { "msgType", "notebooks-unload", "projectKey", "${projectKey}", "notebookName", "${notebookName}" })
    @RequestMapping(value = "/", method = RequestMethod.DELETE)
    public void unload(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam String notebookName, @RequestParam String sessionId) throws DKUSecurityException, IOException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Unloading needs ADMIN rather than READ_CONF, since it acts on a running session
            // instead of only reading configuration.
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.ADMIN});
            JupyterUtils.JupyterNotebookListEntry notebook = jupyterService.getMandatoryUnsafe(projectKey, notebookName, false);
            // Sessions must be attached first, since the match check below reads them from this
            // entry.
            jupyterService.addActiveSessions(authCtx, Lists.newArrayList(notebook));
            // The given session id must belong to this notebook, so an id from another notebook is
            // rejected here before any unload happens.
            if (notebook.activeSessions.stream().noneMatch(session -> sessionId.equals(session.sessionId))) {
                throw new NotFoundException("Session '" + sessionId + "' does not match any active session for notebook '" + notebookName + "' in '" + projectKey + "'");
            }
        }
        // The unload runs after the transaction has closed, and its result becomes the JSON
        // response.
        writeJSON(resp, jupyterService.unloadSession(sessionId));
    }
}
