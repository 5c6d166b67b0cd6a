package com.daltetra.dip.server.api;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.services.ITaggingService;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared header parsing and project-privilege checks for the MLflow endpoints. Each check resolves
 * the caller again from the request and throws DKUSecurityException when the privilege is missing.
 */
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

    /**
     * Only a missing header is rejected; an empty value is returned as is.
     */
    protected String getProjectKeyFromHeaders(HttpServletRequest req) {
        String projectKey = req.getHeader("x-dku-mlflow-project-key");
        if (projectKey == null) {
            throw new IllegalArgumentException("Project key not specified in header x-dku-mlflow-project-key");
        }
        return projectKey;
    }

    /**
     * Returns the managed folder named by the folder header, after a READ_CONF check on its
     * project. Both the folder header and the project key header are required.
     */
    protected ManagedFolder getManagedFolderFromHeaders(HttpServletRequest req) throws Exception {
        String managedFolderSmartId = req.getHeader("x-dku-mlflow-managed-folder-id");
        AuthCtx authCtx;

        authCtx = authService.getTicketOrKey(req);

        if (StringUtils.isEmpty(managedFolderSmartId)) {
            throw new IllegalArgumentException("Managed folder key not specified in header x-dku-mlflow-managed-folder-id");
        }
        SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MANAGED_FOLDER, managedFolderSmartId);
        String contextProjectKey = getProjectKeyFromHeaders(req);
        // The privilege check and the lookup use the project resolved from the smart id, with the
        // header project key only as context, so it need not equal the header's key.
        String projectKey = smartObjectRef.getProjectKey(contextProjectKey);
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        return managedFoldersService.getMandatoryUnsafe(projectKey, smartObjectRef.objectId);
    }
}
