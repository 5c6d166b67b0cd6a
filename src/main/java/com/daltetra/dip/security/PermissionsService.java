package com.daltetra.dip.security;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.businessapps.BusinessAppsDAO;
import com.daltetra.dip.businessapps.BusinessAppsService;
import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.businessapps.model.BusinessAppSettings;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;

@Service
public class PermissionsService implements IPermissionsService {
    @Autowired private ProjectsService projectsService;
    @Autowired private ProjectFoldersService projectFoldersService;
    @Autowired private BusinessAppsDAO businessAppsDAO;

    @Override
    public void checkAdmin(AuthCtx authCtx) throws DKUSecurityException {
        if (!isAdmin(authCtx)) {
            throw new DKUSecurityException("Action forbidden, you are not admin");
        }
    }

    @Override
    public boolean isAdmin(AuthCtx authCtx) {
        return authCtx != null && authCtx.isAdmin();
    }

    @Override
    public boolean hasProjectPrivilege(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType type) {
        if (isAdmin(authCtx)) return true;
        SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
        if (project == null || authCtx == null) return false;
        String user = authCtx.getAssociatedDSSUser();
        if (user != null && user.equals(project.owner)) return true;
        for (SerializedProject.PermissionItem item : project.permissions) {
            if (item == null || !item.grants(type)) continue;
            if (user != null && user.equals(item.user)) return true;
            if (item.group != null && authCtx.getGroups().contains(item.group)) return true;
        }
        return false;
    }

    @Override
    public boolean hasProjectPrivilege(AuthCtx authCtx, SerializedProject project, Privileges.ProjectLevelPrivilegeType type) {
        return hasProjectPrivilege(authCtx, project.projectKey, type);
    }

    @Override
    public boolean hasAnyProjectAccess(AuthCtx authCtx, String projectKey) {
        return projectsService.getOrNullUnsafe(projectKey) != null && Arrays.stream(Privileges.ProjectLevelPrivilegeType.values())
                .anyMatch(type -> hasProjectPrivilege(authCtx, projectKey, type));
    }

    @Override
    public void checkAnyProjectAccess(AuthCtx authCtx, String projectKey) throws DKUSecurityException {
        projectsService.getMandatoryUnsafe(projectKey);
        if (!hasAnyProjectAccess(authCtx, projectKey)) {
            throw new DKUSecurityException("Action forbidden, you do not have access to project " + projectKey);
        }
    }

    @Override
    public void checkProjectPrivileges(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType... types) throws DKUSecurityException {
        projectsService.getMandatoryUnsafe(projectKey);
        for (Privileges.ProjectLevelPrivilegeType type : types) {
            if (!hasProjectPrivilege(authCtx, projectKey, type)) {
                throw new DKUSecurityException("Action forbidden, you need the " + type + " right on project " + projectKey);
            }
        }
    }

    @Override
    public void checkSQLikePrivilege(AuthCtx authCtx, com.daltetra.dip.connections.DSSConnection connection) throws DKUSecurityException {
        if (!connection.isFreelyUsableBy(authCtx)) {
            throw new DKUSecurityException("Action forbidden, you may not run SQL on connection " + connection.name);
        }
    }

    @Override
    public void checkCanExportAndManageBundles(AuthCtx authCtx, String projectKey) throws DKUSecurityException {
        checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
    }

    /** The root folder: everyone reads it, and those who may create projects put projects in it. */
    @Override
    public void checkProjectFolderPrivilege(AuthCtx authCtx, String folderId, Privileges.ProjectFolderLevelPrivilegeType type) throws DKUSecurityException {
        if (isAdmin(authCtx)) return;
        if (ProjectFoldersService.ROOT.equals(projectFoldersService.getProjectFolderIdOrRoot(folderId))) {
            if (type == Privileges.ProjectFolderLevelPrivilegeType.READ) return;
            if (type == Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS && authCtx.getPermissions().mayCreateProjects()) return;
        } else if (projectFoldersService.hasFolderPrivilegeUnsafe(authCtx, folderId, type)) {
            return;
        }
        throw new DKUSecurityException("Action forbidden, you need the " + type + " right on project folder " + folderId);
    }

    @Override
    public void checkDatasetPrivileges(AuthCtx authCtx, com.daltetra.dip.util.DatasetLocUtils.DatasetLoc loc, Privileges.DatasetLevelPrivilegeType... types) throws DKUSecurityException {
        for (Privileges.DatasetLevelPrivilegeType type : types) {
            checkProjectPrivileges(authCtx, loc.getProjectKey(), type.name().startsWith("WRITE_")
                    ? Privileges.ProjectLevelPrivilegeType.WRITE_CONF : Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
    }

    /** Whether the caller has the right on the business app: an admin, or through its default permission or an item for the caller. */
    public boolean hasBusinessAppPrivilege(AuthCtx authCtx, BusinessAppSettings settings, BusinessAppsService.BusinessAppPrivilegeType type) {
        if (isAdmin(authCtx)) return true;
        if (authCtx == null || settings == null) return false;
        if (settings.defaultPermission != null && settings.defaultPermission.grants(type)) return true;
        String user = authCtx.getAssociatedDSSUser();
        return settings.permissions.stream().anyMatch(i -> i != null && i.grants(type)
                && ((user != null && user.equals(i.user)) || (i.group != null && authCtx.getGroups().contains(i.group))));
    }

    /** Fails with 404 if the business app is not installed, 403 unless the caller has the right on it. */
    public void checkBusinessAppPrivileges(AuthCtx authCtx, String businessAppId, BusinessAppsService.BusinessAppPrivilegeType type) throws DKUSecurityException {
        BusinessApp app = businessAppsDAO.getOrNull(businessAppId, BusinessAppsDAO.ReadOption.READ_SETTINGS);
        if (app == null) throw new NotFoundException("Business app does not exist: " + businessAppId);
        if (!hasBusinessAppPrivilege(authCtx, app.settings, type)) {
            throw new DKUSecurityException("Action forbidden, you need the " + type + " right on business app " + businessAppId);
        }
    }
}
