/*
 * Serves a project's code studio objects over HTTP: listing, reading, creating, changing owner,
 * deleting, stopping, restarting, reading runtime status, checking conflicts, and pulling or
 * pushing a zone. Each handler resolves the caller's AuthCtx from the request inside a read
 * transaction and runs its permission checks there. Most per-studio handlers use
 * getCodeStudioAndCheckPerm as their gate, which checks the project privilege, then existence,
 * then full access to the studio. create, changeOwner and delete make their change in a separate
 * write transaction opened as the logged-in user. Status, conflicts, pull and push call the
 * runtime manager only after the read transaction has closed.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.CodeStudiosController;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Every route sits under /publicapi/projects/{projectKey}/code-studios, and the projectKey path
 * segment is passed as-is to the services and to the audit parameters.
 */
@Controller
@RequestMapping(value = "/publicapi/projects/{projectKey}/code-studios")
public class PublicAPICodeStudioObjectsController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private CodeStudioObjectsService codeStudioObjectsService;
    /**
     * The runtime side of a studio, used for state, stop and restart, conflict checks and zone
     * sync. It is called only after the permission checks below have passed.
     */
    @Autowired
    private CodeStudioRuntimeManager codeStudioRuntimeManager;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private ProjectsService projectsService;

    /**
     * The checks run in a fixed order: the project privilege first, so its failure is raised
     * before existence is looked up. Next comes NotFoundException when the id is unknown, then
     * UnauthorizedException when hasFullAccess is false. The loaded studio is returned so callers
     * need no second lookup. Every per-studio handler except changeOwner calls this while its read
     * transaction is open.
     */
    private CodeStudioObject getCodeStudioAndCheckPerm(String projectKey, String codeStudioId, AuthCtx authCtx, Privileges.ProjectLevelPrivilegeType requiredPrivilege) throws DKUSecurityException, IOException, UnauthorizedException {
        permissionsService.checkProjectPrivileges(authCtx, projectKey, requiredPrivilege);
        // getOrNullUnsafe signals absence with null, which the next branch turns into a
        // NotFoundException naming both the studio id and the project.
        CodeStudioObject codeStudio = codeStudioObjectsService.getOrNullUnsafe(projectKey, codeStudioId);
        if (codeStudio == null) {
            throw new NotFoundException("Code studio '" + codeStudioId + "' in '" + projectKey + "' doesn't exist");
        }
        if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioId)) {
            throw new UnauthorizedException("Not owner of the code studio", "code-studio-read");
        }
        return codeStudio;
    }

    @AuditedCall({"msgType", "code-studios-list-heads", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public @ResponseBody List<CodeStudioObject.ListItem> listHeads(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        // Only READ_CONF on the project is checked here. The caller's AuthCtx is also handed to
        // listHeads together with the project key.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return codeStudioObjectsService.listHeads(authCtx, projectKey);
        }
    }

    @AuditedCall({"msgType", "code-studio-get", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
    @RequestMapping(value = "/{codeStudioId}", method = RequestMethod.GET)
    public @ResponseBody CodeStudioObject get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String codeStudioId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Reading one studio needs READ_CONF on the project plus full access to that studio,
            // and the object found by the helper is returned as the response body.
            return getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
    }

    /**
     * Request body for create. Both fields are required and are checked with require before any
     * transaction is opened.
     */
    public static class CodeStudioCreationInfo {
        public String name;
        public String templateId;
    }

    @AuditedCall({"msgType", "code-studio-create", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public @ResponseBody CodeStudiosController.CodeStudioObjectCreateResponse create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The body is parsed and validated before the caller is authenticated, so a missing name
        // or templateId fails without opening a transaction.
        CodeStudioCreationInfo creationInfo = getRequestBodyAs(req, CodeStudioCreationInfo.class);
        require(creationInfo.name != null, "Required field 'name' is missing.");
        require(creationInfo.templateId != null, "Required field 'templateId' is missing.");

        AuthCtx authCtx;

        // All creation checks share this read transaction: WRITE_CONF plus the web-content check
        // on the project, USE on the chosen template, and a user tied to the key. authCtx is
        // declared outside the block because the write transaction below needs it.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);

            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, creationInfo.templateId, Privileges.CodeStudioTemplatePrivilegeType.USE)) {
                throw new UnauthorizedException("User is not allowed to use template " + creationInfo.templateId, "code-studio-template-use");
            }
            // A key with a blank associated user is rejected, so creation only succeeds with a
            // personal API key.
            if (StringUtils.isBlank(authCtx.getAssociatedDSSUser())) {
                throw new UnsupportedOperationException("Cannot create code studios with global API keys, use a personal API key");
            }
        }

        CodeStudiosController.CodeStudioObjectCreateResponse ret = new CodeStudiosController.CodeStudioObjectCreateResponse();

        // The object is built by createNoSave with a null third argument and then persisted by
        // save. The saved result becomes the response's codeStudio, and both steps run as the
        // logged-in user.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            CodeStudioObject codeStudioObject = codeStudioObjectsService.createNoSave(authCtx, projectKey, null, creationInfo.name, creationInfo.templateId);
            ret.codeStudio = codeStudioObjectsService.save(codeStudioObject, true);
            // The commit comes before the audit event, so the event is emitted only when the
            // commit did not throw.
            t.commitV("Created code studio %s (%s.%s)", codeStudioObject.name, codeStudioObject.projectKey, codeStudioObject.id);
            auditTrailService.generic("code-studio-create")
                    .with("projectKey", projectKey)
                    .with("codeStudioId", codeStudioObject.id)
                    .emit();
        }
        // postCreate_NT runs after the write transaction has closed. It receives the saved studio
        // and ret.messages, and that list is returned to the caller inside the response.
        codeStudioObjectsService.postCreate_NT(authCtx, ret.codeStudio, ret.messages);

        return ret;
    }

    @AuditedCall({"msgType", "code-change-owner", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
    @RequestMapping(value = "/{codeStudioId}/change-owner", method = RequestMethod.POST)
    public @ResponseBody CodeStudioObject changeOwner(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
            @PathVariable String codeStudioId, @RequestParam String newOwner) throws Exception {
        // Access here is decided by ownership or admin rights rather than by
        // getCodeStudioAndCheckPerm. A caller whose user differs from the current owner must pass
        // checkAdmin, which receives the message shown here.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            CodeStudioObject codeStudio = codeStudioObjectsService.getMandatory(projectKey, codeStudioId);
            if (!StringUtils.equals(codeStudio.getOwner(), authCtx.getAssociatedDSSUser())) {
                permissionsService.checkAdmin(authCtx, "You need to be either admin or owner of the Code Studio to change its owner.");
            }
        }
        // The owner change is made as the logged-in user in its own write transaction. The updated
        // studio is returned after the commit.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            CodeStudioObject codeStudioObject = codeStudioObjectsService.changeOwner(authCtx, projectKey, codeStudioId, newOwner);
            t.commit(String.format("Changed owner of Code Studio %s.%s", projectKey, codeStudioId));
            return codeStudioObject;
        }
    }

    @AuditedCall({"msgType", "code-studio-delete", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
    @RequestMapping(value = "/{codeStudioId}", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String codeStudioId) throws Exception {
        AuthCtx authCtx;
        CodeStudioObject codeStudio;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            codeStudio = getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // This step runs between the two transactions, holding neither of them. If it throws, the
        // write transaction below never starts and the studio is not deleted.
        codeStudioObjectsService.preDelete_NT(authCtx, projectKey, codeStudioId, 30_000L);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            codeStudioObjectsService.delete(authCtx, projectKey, codeStudioId);
            t.commit("Deleted code studio " + codeStudio.name + " (" + codeStudioId + ") in " + projectKey);
        }
    }

    @AuditedCall({ "msgType", "code-studio-stop", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}" })
    @RequestMapping(value = "/{codeStudioId}/stop", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<CodeStudioRuntime.CodeStudioUIState> stop(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String codeStudioId) throws Exception {
        // stop and restart call the runtime manager while the read transaction is still open. Both
        // need WRITE_CONF plus full access and return a FutureResponse.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            CodeStudioObject codeStudio = getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            return codeStudioRuntimeManager.stop(authCtx, codeStudio, null);
        }
    }

    @AuditedCall({ "msgType", "code-studio-restart", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}" })
    @RequestMapping(value = "/{codeStudioId}/restart", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<CodeStudioRuntimeManager.CodeStudioStartStopResult> restart(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String codeStudioId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            CodeStudioObject codeStudio = getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            return codeStudioRuntimeManager.restart(authCtx, codeStudio);
        }
    }

    @AuditedCall({"msgType", "code-studio-backend", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
    @RequestMapping(value = "/{codeStudioId}/status", method = RequestMethod.GET)
    public @ResponseBody CodeStudioRuntime.CodeStudioUIState backendState(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String codeStudioId) throws Exception {
        AuthCtx authCtx;
        CodeStudioObject codeStudio;
        // Status needs only READ_CONF plus full access. getState is called after the read
        // transaction has closed.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            codeStudio = getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return codeStudioRuntimeManager.getState(authCtx, codeStudio);
    }

    /**
     * The {zone:.+} pattern lets the zone segment keep any dots it contains. This handler shares
     * the code-studio-backend msgType with status, pull and push, so the msgType alone does not
     * tell these four calls apart.
     */
    @AuditedCall({"msgType", "code-studio-backend", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
    @RequestMapping(value = "/{codeStudioId}/conflicts/{zone:.+}", method = RequestMethod.GET)
    public @ResponseBody CodeStudioRuntimeManager.CheckConflictsResponse getConflicts(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String codeStudioId, @PathVariable String zone) throws Exception {
        AuthCtx authCtx;
        CodeStudioObject codeStudio;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            codeStudio = getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The single zone from the path is wrapped in a one-element list, the form
        // checkConflictsFromCodeStudio takes.
        return codeStudioRuntimeManager.checkConflictsFromCodeStudio(authCtx, codeStudio, Lists.newArrayList(zone));
    }

    /**
     * Needs WRITE_CONF plus full access. The pull runs after the read transaction has closed.
     */
    @AuditedCall({"msgType", "code-studio-backend", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
    @RequestMapping(value = "/{codeStudioId}/pull/{zone:.+}", method = RequestMethod.GET)
    public void pull(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String codeStudioId, @PathVariable String zone) throws Exception {
        AuthCtx authCtx;
        CodeStudioObject codeStudio;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            codeStudio = getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // The trailing true is passed unchanged to pullBundleFromCodeStudio. The handler returns
        // void and writes nothing to resp itself.
        codeStudioRuntimeManager.pullBundleFromCodeStudio(authCtx, zone, codeStudio, true);
    }

    /**
     * Needs only READ_CONF plus full access, unlike pull. The push runs after the read transaction
     * has closed.
     */
    @AuditedCall({"msgType", "code-studio-backend", "projectKey", "${projectKey}", "codeStudioId", "${codeStudioId}"})
    @RequestMapping(value = "/{codeStudioId}/push/{zone:.+}", method = RequestMethod.GET)
    public @ResponseBody CodeStudioRuntimeManager.PushedToCodeStudioSummary push(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String codeStudioId, @PathVariable String zone) throws Exception {
        AuthCtx authCtx;
        CodeStudioObject codeStudio;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            codeStudio = getCodeStudioAndCheckPerm(projectKey, codeStudioId, authCtx, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The summary returned by pushBundleToCodeStudio is sent back as the response body.
        return codeStudioRuntimeManager.pushBundleToCodeStudio(authCtx, zone, codeStudio);
    }

}
