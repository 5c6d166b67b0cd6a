/*
 * Base for MLflow-compatible endpoints that turns request headers and the caller's auth into
 * checked project access, and turns handler exceptions into MLflow-style JSON errors. Subclasses
 * call checkRead, checkWrite or checkAdmin, each of which resolves the caller and demands one
 * project privilege level, then returns the auth context for further use. The project key and the
 * managed folder come from custom request headers, not from the URL path. Because the exception
 * handler is declared here, it also covers the handlers of controllers that extend this class.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase.MalformedRequestException;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.annotation.ExceptionHandler;

public class PublicAPIMLflowBaseController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ManagedFoldersService managedFoldersService;

    /*
     * --------------------------------------------------------------------------
     * Utils
     * --------------------------------------------------------------------------
     */

    protected AuthCtx checkRead(HttpServletRequest req, String projectKey) throws DKUSecurityException {
        // The caller is resolved before the privilege check; checkWrite and checkAdmin below
        // follow the same steps and differ only in the privilege level demanded.
        AuthCtx authCtx = authService.getTicketOrKey(req);
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        return authCtx;
    }

    protected AuthCtx checkWrite(HttpServletRequest req, String projectKey) throws DKUSecurityException {
        AuthCtx authCtx = authService.getTicketOrKey(req);
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        return authCtx;
    }

    protected AuthCtx checkAdmin(HttpServletRequest req, String projectKey) throws DKUSecurityException {
        AuthCtx authCtx = authService.getTicketOrKey(req);
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        return authCtx;
    }

    protected String getProjectKeyFromHeaders(HttpServletRequest req) {
        String projectKey = req.getHeader("x-dku-mlflow-project-key");
        // Only an absent header is rejected; an empty value is returned as is. The
        // IllegalArgumentException becomes a 400 INVALID_PARAMETER_VALUE through the handler
        // below.
        if (projectKey == null) {
            throw new IllegalArgumentException("Project key not specified in header x-dku-mlflow-project-key");
        }
        return projectKey;
    }

    protected ManagedFolder getManagedFolderFromHeaders(HttpServletRequest req) throws Exception {
        String managedFolderSmartId = req.getHeader("x-dku-mlflow-managed-folder-id");
        AuthCtx authCtx;

        // The caller is resolved before the header is validated, so an auth failure is reported
        // before a missing folder id.
        authCtx = authService.getTicketOrKey(req);

        if (StringUtils.isEmpty(managedFolderSmartId)) {
            throw new IllegalArgumentException("Managed folder key not specified in header x-dku-mlflow-managed-folder-id");
        }
        // The folder id is parsed as a smart name. getProjectKeyFromHeaders is also called, so the
        // project-key header is required even when a folder id is given.
        SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MANAGED_FOLDER, managedFolderSmartId);
        String contextProjectKey = getProjectKeyFromHeaders(req);
        String projectKey = smartObjectRef.getProjectKey(contextProjectKey);
        // READ_CONF is checked on the project resolved from the smart name, which is not
        // necessarily the header's project, and before the folder is loaded.
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        return managedFoldersService.getMandatoryUnsafe(projectKey, smartObjectRef.objectId);
    }

    /**
     * Errors in MLflow's form {@code {"error_code": ..., "message": ...}}, which MLflow clients read:
     * 403 PERMISSION_DENIED, 404 RESOURCE_DOES_NOT_EXIST, 400 INVALID_PARAMETER_VALUE, else 500 INTERNAL_ERROR.
     */
    @ExceptionHandler(Exception.class)
    public void handleMLflowError(Exception e, HttpServletResponse resp) throws IOException {
        int status;
        String code;
        // The branches are tested in order and the first match wins. For example, a
        // NotFoundException gives 404, and an ErrorResponse whose status is 415 falls into the 4xx
        // branch and is answered as 400.
        if (e instanceof DKUSecurityException || e instanceof SecurityException) {
            status = HttpServletResponse.SC_FORBIDDEN;
            code = "PERMISSION_DENIED";
        } else if (e instanceof NotFoundException) {
            status = HttpServletResponse.SC_NOT_FOUND;
            code = "RESOURCE_DOES_NOT_EXIST";
        } else if (e instanceof IllegalArgumentException || e instanceof MalformedRequestException || e instanceof HttpMessageNotReadableException
                || (e instanceof ErrorResponse er && er.getStatusCode().is4xxClientError())) {
            status = HttpServletResponse.SC_BAD_REQUEST;
            code = "INVALID_PARAMETER_VALUE";
        } else {
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            code = "INTERNAL_ERROR";
            // Only the 500 branch logs, so client-side errors such as 403, 404 or 400 do not
            // produce error log entries.
            logger.error("MLflow request failed", e);
        }
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("message", e.getMessage());
        // resetBuffer drops any body already buffered but not yet committed, so the error JSON is
        // not appended to partial output. Per the servlet API it throws IllegalStateException if
        // the response is already committed.
        resp.resetBuffer();
        resp.setStatus(status);
        writeJSONString(resp, JSON.json(error));
    }
}
