/*
 * Serves a project's SQL notebooks over a public REST API under
 * /publicapi/projects/{projectKey}/sql-notebooks: list, read, create, update, delete, and read,
 * replace or trim query history. Each handler resolves the caller's auth context and checks a
 * project privilege inside a transaction, then calls SQLNotebooksService. Reads use beginRead,
 * while config changes use beginWriteForAPI and commit only after every check and save succeeds.
 * The response and the audit event come after the transaction closes, so a failed check or service
 * call throws before either is produced. The history update and clear handlers check permission in
 * a read transaction and call the _NT service methods after it closes.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.SQLNotebooksService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/sql-notebooks")
public class PublicAPISQLNotebooksController extends PublicAPIControllerBase {

    /**
     * Request body for the history clear endpoint; both fields are passed unchanged to
     * clearHistory_NT and also recorded in the audit event.
     */
    public static class ClearSQLNotebookHistoryRequest {
        public String cellId;
        public int numRunsToRetain;
    }

    /**
     * Spring injects these services, and every handler shares them; the controller keeps no
     * per-request state in fields.
     */
    private @Autowired TransactionService transactionService;
    private @Autowired MetaAuthService authService;
    private @Autowired PermissionsService permissionsService;
    private @Autowired AuditTrailService auditTrailService;
    private @Autowired ConnectionsService connectionsService;
    private @Autowired ProjectsService projectsService;
    private @Autowired SQLNotebooksService sqlNotebooksService;

    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void listSQLNotebooks(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String projectKey
    ) throws DKUSecurityException, IOException {
        // Declared outside the try so the list outlives the read transaction; mapping and
        // serialization run after the transaction is released.
        List<SQLNotebook> notebooks;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The READ_CONF check comes before the list call, so a denied caller stops before any
            // notebook is read.
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            notebooks = sqlNotebooksService.list(projectKey);
        }
        // Each notebook is turned into its list-item form through that type's constructor, so the
        // listing returns SQLNotebookListItem objects rather than the full notebooks.
        List<SQLNotebook.SQLNotebookListItem> result = notebooks.stream()
                .map(SQLNotebook.SQLNotebookListItem::new)
                .collect(Collectors.toList());
        writeJSON(resp, result);
        // Reached only when the permission check, the listing and the JSON write all succeed; any
        // exception skips the audit event.
        auditTrailService.generic("sql-notebooks-list")
                .with("projectKey", projectKey)
                .emit();
    }

    @AuditInline
    @RequestMapping(value = "/{notebookId}", method = RequestMethod.GET)
    public void getSQLNotebook(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String projectKey,
                              @PathVariable String notebookId
    ) throws DKUSecurityException, IOException {
        SQLNotebook notebook;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // The notebook id comes straight from the path and is looked up only after the
            // READ_CONF check has passed.
            notebook = sqlNotebooksService.getMandatoryUnsafe(projectKey, notebookId);
        }
        writeJSON(resp, notebook);
        auditTrailService.generic("sql-notebook-read")
                .with("projectKey", projectKey)
                .with("notebookId", notebookId)
                .emit();
    }

    @AuditInline
    @RequestMapping(value = "/{notebookId}", method = RequestMethod.PUT)
    public void updateSQLNotebook(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String projectKey,
                              @PathVariable String notebookId,
                               @RequestBody SQLNotebook newNotebook) throws Exception {
        // Validation runs before any transaction opens: the body's projectKey and id must equal
        // the path values, so the body cannot redirect the write to another project or notebook.
        // For example, a PUT to .../sql-notebooks/abc with body id "xyz" fails with
        // MalformedRequestException.
        checkProjectKey(projectKey, newNotebook);
        if (!notebookId.equals(newNotebook.id)) {
            throw new DKUControllerBase.MalformedRequestException("Field 'id' does not match the notebook id in the URL path");
        }
        try (RWTransaction transaction = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // Besides WRITE_CONF on the project, the caller must pass a per-user check for the
            // connection named in the body.
            connectionsService.checkUserForConnection(authCtx, newNotebook.connection);
            // The value returned by save replaces newNotebook, so the response and the audit event
            // show what the service returned rather than the raw request body.
            newNotebook = sqlNotebooksService.save(newNotebook, false);
            // Commit is reached only if the permission checks and the save succeed; an exception
            // leaves the try block without calling commit.
            transaction.commit(String.format("Updated SQL notebook '%s'", notebookId));
        }
        writeJSON(resp, newNotebook);
        auditTrailService.generic("sql-notebook-save")
                .with("projectKey", newNotebook.projectKey)
                .with("notebookId", newNotebook.id)
                .with("connection", newNotebook.connection)
                .emit();
    }

    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void createSQLNotebook(HttpServletRequest req, HttpServletResponse resp,
                               @PathVariable String projectKey,
                               @RequestBody SQLNotebook newNotebook) throws Exception {
        checkProjectKey(projectKey, newNotebook);
        // A client-supplied id is rejected because the id is obtained from
        // sqlNotebooksService.create below.
        if (newNotebook.id != null) {
            throw new DKUControllerBase.MalformedRequestException("Field 'id' is specified, it must not be specified");
        }
        try (RWTransaction transaction = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // create receives the connection, name and analyzedDataset from the body and returns
            // the new id. The whole body, now carrying that id, is then passed to save, so its
            // other fields go to the service too.
            newNotebook.id = sqlNotebooksService.create(authCtx, projectKey, newNotebook.connection, newNotebook.name, newNotebook.analyzedDataset);
            newNotebook = sqlNotebooksService.save(newNotebook, false);
            transaction.commit(String.format("Created SQL notebook '%s'", newNotebook.id));
        }
        writeJSON(resp, newNotebook);
        auditTrailService.generic("sql-notebook-create")
                .with("projectKey", newNotebook.projectKey)
                .with("notebookId", newNotebook.id)
                .with("connection", newNotebook.connection)
                .emit();
    }

    @AuditInline
    @RequestMapping(value = "/{notebookId}", method = RequestMethod.DELETE)
    public void deleteSQLNotebook(HttpServletRequest req, HttpServletResponse resp,
                                                 @PathVariable String projectKey,
                                                 @PathVariable String notebookId
    ) throws Exception {
        // Built before the transaction so the same text serves as the commit message and as the
        // response body.
        String commitMessage = String.format("Deleted SQL notebook '%s'",notebookId);
        try (RWTransaction transaction = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            sqlNotebooksService.delete(authCtx, projectKey, notebookId);
            transaction.commit(commitMessage);
        }
        // Writes the commit message text through writeMessage rather than serializing an object
        // with writeJSON.
        writeMessage(resp, commitMessage);
        auditTrailService.generic("sql-notebook-delete")
                .with("projectKey", projectKey)
                .with("notebookId", notebookId)
                .emit();
    }

    @AuditInline
    @RequestMapping(value = "/{notebookId}/history", method = RequestMethod.GET)
    public void getSQLNotebookHistory(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String projectKey,
                                 @PathVariable String notebookId
    ) throws DKUSecurityException, IOException {
        Map<String, List<SQLNotebookQuery>> notebookQueries;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Stays false unless the caller holds WRITE_CONF, so callers with READ_CONF only get
            // the history with the flag off.
            boolean keepFutureIdInResponse = false;
            // hasProjectPrivilege returns a boolean instead of throwing, so WRITE_CONF holders
            // skip the READ_CONF check. Everyone else must pass checkPerm, which throws when the
            // privilege is missing.
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF)) {
                // Users with WRITE_CONF get the future ids kept in the response
                keepFutureIdInResponse = true;
            } else {
                projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            }
            notebookQueries = sqlNotebooksService.getHistory(projectKey, notebookId, keepFutureIdInResponse);
        }
        writeJSON(resp, notebookQueries);
        auditTrailService.generic("sql-notebook-read-history")
                .with("projectKey", projectKey)
                .with("notebookId", notebookId)
                .emit();
    }

    /**
     * This handler takes no response parameter and writes no body; the caller only sees the
     * status.
     */
    @AuditInline
    @RequestMapping(value = "/{notebookId}/history", method = RequestMethod.PUT)
    public void setSQLNotebookHistory(HttpServletRequest req,
                                 @PathVariable String projectKey,
                                 @PathVariable String notebookId,
                                 @RequestBody Map<String, List<SQLNotebookQuery>> history
    ) throws Exception {
        // Declared outside the try so the resolved auth context stays usable after the read
        // transaction closes.
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // Runs after the read transaction is closed and receives the auth context resolved inside
        // it; the history map from the body is forwarded as is.
        sqlNotebooksService.setHistory_NT(authCtx, projectKey, notebookId, history);
        auditTrailService.generic("sql-notebook-save-history")
                .with("projectKey", projectKey)
                .with("notebookId", notebookId)
                .emit();
    }

    @AuditInline
    @RequestMapping(value = "/{notebookId}/history/clear", method = RequestMethod.POST)
    public void clearSQLNotebookHistory(HttpServletRequest req,
                                      @PathVariable String projectKey,
                                      @PathVariable String notebookId,
                                      @RequestBody ClearSQLNotebookHistoryRequest clearSQLNotebookHistoryRequest
    ) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // cellId and numRunsToRetain are forwarded without checks in this controller, so any
        // handling of a null cellId or a negative count belongs to the service.
        sqlNotebooksService.clearHistory_NT(authCtx, projectKey, notebookId, clearSQLNotebookHistoryRequest.cellId, clearSQLNotebookHistoryRequest.numRunsToRetain);
        auditTrailService.generic("sql-notebook-clear-history")
                .with("projectKey", projectKey)
                .with("notebookId", notebookId)
                .with("cellId", clearSQLNotebookHistoryRequest.cellId)
                .with("numRunsToRetain", clearSQLNotebookHistoryRequest.numRunsToRetain)
                .emit();
    }

    /**
     * Used by the create and update handlers before any transaction opens. Because the comparison
     * calls equals on the path key, a body with a null projectKey fails the check and is rejected.
     */
    private static void checkProjectKey(String projectKey, SQLNotebook sqlNotebook) {
        if (! projectKey.equals(sqlNotebook.projectKey)) {
            throw new DKUControllerBase.MalformedRequestException("Field 'projectKey' does not match the project key in the URL path");
        }
    }
}
