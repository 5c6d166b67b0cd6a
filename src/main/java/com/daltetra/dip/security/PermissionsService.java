package com.daltetra.dip.security;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.services.ITaggingService;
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

    @Override
    public void checkReadDashboardPermission(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType objectType, String objectId) throws DKUSecurityException {
        if (!projectsService.hasPermissionRegardlessOfContext(authCtx, projectKey, objectType, objectId, SerializedProject.ReaderAuthorization.Mode.READ)) {
            throw new DKUSecurityException("Action forbidden, you may not read " + objectType + " " + projectKey + "." + objectId);
        }
    }
}
