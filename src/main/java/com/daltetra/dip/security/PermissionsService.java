package com.daltetra.dip.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.services.ProjectsService;

@Service
public class PermissionsService implements IPermissionsService {
    @Autowired private ProjectsService projectsService;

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

    @Autowired private com.daltetra.dip.server.services.ProjectFoldersService projectFoldersService;

    @Override
    public boolean hasProjectPrivilege(AuthCtx authCtx, SerializedProject project, Privileges.ProjectLevelPrivilegeType type) {
        return hasProjectPrivilege(authCtx, project.projectKey, type);
    }

    @Override
    public boolean hasAnyProjectAccess(AuthCtx authCtx, String projectKey) {
        return projectsService.getOrNullUnsafe(projectKey) != null && java.util.Arrays.stream(Privileges.ProjectLevelPrivilegeType.values())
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
    public void checkCanExportAndManageBundles(AuthCtx authCtx, String projectKey) throws DKUSecurityException {
        checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
    }

    @Override
    public void checkProjectFolderPrivilege(AuthCtx authCtx, String folderId, Privileges.ProjectFolderLevelPrivilegeType type) throws DKUSecurityException {
        if (isAdmin(authCtx)) return;
        if (!projectFoldersService.hasFolderPrivilegeUnsafe(authCtx, folderId, type)) {
            throw new DKUSecurityException("Action forbidden, you need the " + type + " right on project folder " + folderId);
        }
    }
}
