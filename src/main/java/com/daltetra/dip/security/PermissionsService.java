package com.daltetra.dip.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;

@Service
public class PermissionsService implements IPermissionsService {
    @Autowired private ProjectsService projectsService;
    @Autowired private ProjectFoldersService projectFoldersService;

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
    public void checkProjectFolderPrivilege(AuthCtx authCtx, String folderId, Privileges.ProjectFolderLevelPrivilegeType type) throws DKUSecurityException {
        if (isAdmin(authCtx)) return;
        if (ProjectFoldersService.ROOT_ID.equals(folderId)) {
            // The root folder: everyone reads it, and those who may create projects put projects in it.
            if (type == Privileges.ProjectFolderLevelPrivilegeType.READ) return;
            if (type == Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS && authCtx.getPermissions().mayCreateProjects()) return;
        } else {
            ProjectFoldersService.ProjectFolder folder = projectFoldersService.getMandatory(folderId);
            String user = authCtx.getAssociatedDSSUser();
            if (user != null && user.equals(folder.owner)) return;
            for (ProjectFoldersService.ProjectFolder.PermissionItem item : folder.permissions) {
                if (item == null || !item.grants(type)) continue;
                if (user != null && user.equals(item.user)) return;
                if (item.group != null && authCtx.getGroups().contains(item.group)) return;
            }
        }
        throw new DKUSecurityException("Action forbidden, you do not have " + type + " on project folder " + folderId);
    }

    @Override
    public void checkProjectPrivileges(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType... types) throws DKUSecurityException {
        for (Privileges.ProjectLevelPrivilegeType type : types) {
            if (hasProjectPrivilege(authCtx, projectKey, type)) return;
        }
        throw new DKUSecurityException("Action forbidden, you need " + java.util.Arrays.toString(types) + " on project " + projectKey);
    }

    @Override
    public void checkCanExportAndManageBundles(AuthCtx authCtx, String projectKey) throws DKUSecurityException {
        if (!hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN)) {
            throw new DKUSecurityException("Action forbidden, you may not export and manage bundles of project " + projectKey);
        }
    }
}
