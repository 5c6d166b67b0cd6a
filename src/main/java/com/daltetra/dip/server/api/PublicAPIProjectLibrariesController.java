/*
 * Serves the public API for a project's libraries folder: listing, reading, writing, creating
 * folders, renaming, moving and deleting items, plus starting a pull of a git reference. Every
 * file operation targets the folder given by
 * AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey) and goes through
 * FolderEditorService. Read endpoints resolve the caller inside a read transaction and require
 * READ_CONF. Write endpoints open a write transaction from the request, take the user from it,
 * require WRITE_CONF, apply the change and commit with a message naming the affected path. Each
 * file endpoint also calls failIfNoSafeCode on the user before touching content, while the git
 * pull requires ADMIN and returns a future without waiting.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.ADMIN;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.READ_CONF;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.WRITE_CONF;

import com.daltetra.dip.code.ProjectLibrariesEditionService;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.admin.AdminEditionController;
import com.daltetra.dip.server.services.GitReferencesService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIProjectLibrariesController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectLibrariesEditionService projectLibrariesEditionService;
    @Autowired private FolderEditorService folderEditorService;
    /**
     * Used only by pullGitReference.
     */
    @Autowired private GitReferencesService gitRefService;


    @AuditedCall({"msgType", "project-libraries-read", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/libraries/contents", method = RequestMethod.GET)
    public @ResponseBody
    List<FolderEditorService.FolderContent> listProjectLibrariesContents(final HttpServletRequest req,
                                                                         @PathVariable final String projectKey) throws Exception{
        AuthCtx authCtx;
        List<FolderEditorService.FolderContent> ret;
        // The folder listing is read while the transaction is open. It is then passed, with the
        // caller's context, to autocompleteProjectLibrariesContent_NT after the transaction
        // closes, and that call's return value becomes the response body.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            authCtx.failIfNoSafeCode("edit the contents of the project's libraries");
            ret = folderEditorService.getFolderContent(AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey), t);
        }
        return projectLibrariesEditionService.autocompleteProjectLibrariesContent_NT(authCtx, projectKey, ret);
    }

    @AuditedCall({"msgType", "project-libraries-read", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/libraries/contents/**", method = RequestMethod.GET)
    public @ResponseBody FolderEditorService.FolderContent getFileContent(final HttpServletRequest req,
                                           @PathVariable final String projectKey,
                                           @RequestParam(required = false, defaultValue = "") String dataEncoding) throws Exception{
        // The item path is taken from the request through extractPathFromRequest before any
        // transaction opens. Unlike the write endpoints, this handler passes an empty path on as
        // is.
        String itemPath = extractPathFromRequest(req);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            authCtx.failIfNoSafeCode("edit the contents of the project's libraries");
            permissionsService.checkProjectPrivileges(authCtx, projectKey, READ_CONF);
            // dataEncoding is an empty string when the query parameter is absent, and it is
            // forwarded unchanged together with the true flag. The result is returned from inside
            // the try, so the transaction closes only after the content has been read.
            return folderEditorService.getFolderContent(AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey),
                    itemPath, true, dataEncoding, t);
        }
    }

    @AuditedCall({"msgType", "project-libraries-write", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/contents/**", method = RequestMethod.POST)
    public void writeFileContent(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String projectKey) throws Exception {
        String itemPath = extractPathFromRequest(req);
        // This check runs before the body is read or a transaction opens. A request without a path
        // therefore fails with IllegalArgumentException and writes nothing.
        if (Strings.isNullOrEmpty(itemPath)) {
            throw new IllegalArgumentException("No file path retrieved from request");
        }
        // The whole body is read into memory and decoded as UTF-8. The file is stored as that
        // string, so any bytes that are not valid UTF-8 are replaced with the replacement
        // character during decoding.
        byte[] requestBodyAsByteArray = IOUtils.toByteArray(req.getInputStream());
        String data = new String(requestBodyAsByteArray, StandardCharsets.UTF_8);
        // beginWriteForAPI ties the transaction to the request's user, which t.getUser() returns
        // for the checks. commit runs last, so a failed check or edit throws before anything is
        // committed.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            folderEditorService.setOrAddFolderContent(AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey), itemPath, data, t);
            t.commit("Edit project libraries file: " + itemPath);
        }
    }

    @AuditedCall({"msgType", "project-libraries-write", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/folders/**", method = RequestMethod.POST)
    public void createFolder(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        String folderPath = extractPathFromRequest(req);
        // An empty folder path is rejected before a write transaction is opened.
        if (Strings.isNullOrEmpty(folderPath)) {
            throw new IllegalArgumentException("No folder path retrieved from request");
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            folderEditorService.addFolderContent(AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey), folderPath, true, t);
            t.commit("Add new folder : " + folderPath);
        }
    }

    /**
     * Body for the rename endpoint. oldPath locates the item inside the libraries folder, and
     * newName is only the new last segment of that path.
     */
    private static class RenameParameters {
        public String oldPath;
        public String newName;
    }

    @AuditedCall({"msgType", "project-libraries-rename", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/contents-actions/rename", method = RequestMethod.POST)
    public void renameFolderContent(HttpServletRequest req, HttpServletResponse resp,
                                    @PathVariable String projectKey) throws Exception {
        RenameParameters renameParameters = getRequestBodyAs(req, RenameParameters.class);
        if (Strings.isNullOrEmpty(renameParameters.oldPath)) {
            throw new IllegalArgumentException("Old path should not be empty");
        }
        if (Strings.isNullOrEmpty(renameParameters.newName)) {
            throw new IllegalArgumentException("New name should not be empty");
        }
        // newName must be a single name. For example, "util2.py" is accepted but "helpers/util.py"
        // is rejected, so a rename cannot move an item to another folder; that is the job of the
        // move endpoint.
        if (renameParameters.newName.contains("/")) {
            throw new IllegalArgumentException("Invalid character '/' in " + renameParameters.newName);
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            folderEditorService.renameFolderContent(AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey),
                    renameParameters.oldPath, renameParameters.newName, t);
            t.commit("Rename " + renameParameters.oldPath + " to " + renameParameters.newName);
        }
    }

    /**
     * Body for the move endpoint. Both fields are full paths inside the libraries folder, so no
     * '/' rule applies to newPath.
     */
    private static class MoveParameters {
        public String oldPath;
        public String newPath;
    }

    @AuditedCall({"msgType", "project-libraries-move", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/contents-actions/move", method = RequestMethod.POST)
    public void moveFolderContent(HttpServletRequest req, HttpServletResponse resp,
                                   @PathVariable String projectKey) throws Exception {
        // Both paths must be non-empty. The checks run before a write transaction is opened, so a
        // bad body commits nothing.
        MoveParameters moveParameters = getRequestBodyAs(req, MoveParameters.class);
        if (Strings.isNullOrEmpty(moveParameters.oldPath)) {
            throw new IllegalArgumentException("Old path should not be empty");
        }
        if (Strings.isNullOrEmpty(moveParameters.newPath)) {
            throw new IllegalArgumentException("New path should not be empty");
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            folderEditorService.moveFolderContent(AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey),
                    moveParameters.oldPath, moveParameters.newPath, t);
            t.commit("Move " + moveParameters.oldPath + " to " + moveParameters.newPath);
        }
    }

    @AuditedCall({"msgType", "project-libraries-write", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/contents/**", method = RequestMethod.DELETE)
    public void deletePath(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The path comes from the request and is passed straight to removeFolderContent. The
        // commit message records which path was deleted.
        String itemPath = extractPathFromRequest(req);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            folderEditorService.removeFolderContent(AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey), itemPath, t);
            t.commit("Delete project libraries path: " + itemPath);
        }
    }

    @AuditedCall({"msgType", "project-libraries-write", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/git-references/actions/pull/**", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<InfoMessages> pullGitReference(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        // Unlike the file endpoints, this one requires the ADMIN project privilege and makes no
        // failIfNoSafeCode call.
        String gitRefPath = extractPathFromRequest(req);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ADMIN);
        }
        // The pull is started after the read transaction closes, and its FutureResponse is
        // returned as the response body right away. The client therefore gets the future rather
        // than the pull's final messages.
        return gitRefService.startPullProjectGitRef_NT(projectKey, gitRefPath, authCtx);
    }
}
