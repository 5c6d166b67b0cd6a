/*
 * Implements IPermissionsService by reading each object's owner and permission items through the
 * injected services and matching them against the caller's login, groups and instance permissions.
 * Most has methods grant an admin everything at once, then try the owner, then the items. Check
 * methods first let the object lookup fail for a missing object, then call the has method and
 * throw DKUSecurityException on refusal. Objects are read through the Unsafe getters on every
 * call, and nothing is cached.
 */
package com.daltetra.dip.security;

import java.io.IOException;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.businessapps.BusinessAppsDAO;
import com.daltetra.dip.businessapps.BusinessAppsService;
import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.businessapps.model.BusinessAppSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvUtilsBase;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClustersService;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;

@Service
public class PermissionsService implements IPermissionsService {
    @Autowired private ProjectsService projectsService;
    @Autowired private ProjectFoldersService projectFoldersService;
    @Autowired private BusinessAppsDAO businessAppsDAO;
    @Autowired private ClustersService clustersService;
    @Autowired private CodeStudioTemplatesService codeStudioTemplatesService;

    @Override
    public void checkAdmin(AuthCtx authCtx) throws DKUSecurityException {
        // Uses the same isAdmin as every other check here, which accepts a null caller.
        if (!isAdmin(authCtx)) {
            throw new DKUSecurityException("Action forbidden, you are not admin");
        }
    }

    @Override
    public void checkAdmin(AuthCtx authCtx, String message) throws DKUSecurityException {
        if (!isAdmin(authCtx)) throw new DKUSecurityException(message);
    }

    @Override
    public void checkDevelopPluginPrivilege(AuthCtx authCtx) throws DKUSecurityException {
        // Decided by the caller's instance permissions only; the admin flag is not consulted.
        if (authCtx == null || !authCtx.getPermissions().mayDevelopPlugins()) {
            throw new DKUSecurityException("Action forbidden, you may not develop plugins");
        }
    }

    @Override
    public boolean isAdmin(AuthCtx authCtx) {
        return authCtx != null && authCtx.isAdmin();
    }

    /** This instance is not run by a hosting service, so its admins need no right beyond being admins. */
    @Override
    public void checkAdditionalCloudDataikerAdminPermission(AuthCtx authCtx) throws DKUSecurityException {
    }

    /**
     * Whether the caller a ticket was issued for (a webapp backend's or code studio's user) may act as
     * the caller of browser headers: itself, or anyone for an admin.
     */
    public boolean canObtainAPITicketFromBrowserHeaders(AuthCtx originalUser, AuthCtx headersProvidedAuthCtx) {
        // A null on either side is refused before the admin check.
        if (originalUser == null || headersProvidedAuthCtx == null) return false;
        if (isAdmin(originalUser)) return true;
        // A caller without a user is refused even when the headers also carry no user, because the
        // first operand requires a login.
        return originalUser.getAssociatedDSSUser() != null
                && originalUser.getAssociatedDSSUser().equals(headersProvidedAuthCtx.getAssociatedDSSUser());
    }

    @Override
    public boolean hasProjectPrivilege(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType type) {
        // Admin is tested before the lookup, so an admin gets true even for a project key that
        // does not exist.
        if (isAdmin(authCtx)) return true;
        SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
        if (project == null || authCtx == null) return false;
        String user = authCtx.getAssociatedDSSUser();
        // The project owner holds every right without needing any item.
        if (user != null && user.equals(project.owner)) return true;
        for (SerializedProject.PermissionItem item : project.permissions) {
            // item.grants decides the level, so an item with a larger right also answers for
            // smaller ones; user items and group items both count.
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
        // Existence is tested first, so unlike hasProjectPrivilege an admin gets false for a
        // missing project; each type then reads the project again until one passes.
        return projectsService.getOrNullUnsafe(projectKey) != null && Arrays.stream(Privileges.ProjectLevelPrivilegeType.values())
                .anyMatch(type -> hasProjectPrivilege(authCtx, projectKey, type));
    }

    @Override
    public void checkAnyProjectAccess(AuthCtx authCtx, String projectKey) throws DKUSecurityException {
        // Called for its failure on a missing project, so the not-found error comes before any
        // permission error.
        projectsService.getMandatoryUnsafe(projectKey);
        if (!hasAnyProjectAccess(authCtx, projectKey)) {
            throw new DKUSecurityException("Action forbidden, you do not have access to project " + projectKey);
        }
    }

    @Override
    public void checkProjectPrivileges(AuthCtx authCtx, String projectKey, Privileges.ProjectLevelPrivilegeType... types) throws DKUSecurityException {
        projectsService.getMandatoryUnsafe(projectKey);
        // Stops at the first missing right, whose name goes into the message; with no types the
        // call only checks existence.
        for (Privileges.ProjectLevelPrivilegeType type : types) {
            if (!hasProjectPrivilege(authCtx, projectKey, type)) {
                throw new DKUSecurityException("Action forbidden, you need the " + type + " right on project " + projectKey);
            }
        }
    }

    @Override
    public void checkSQLikePrivilege(AuthCtx authCtx, com.daltetra.dip.connections.DSSConnection connection) throws DKUSecurityException {
        // The decision is left entirely to the connection's isFreelyUsableBy.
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
        // On the root only READ passes, plus WRITE_CONTENTS for callers who may create projects;
        // any other type falls through to the exception.
        if (ProjectFoldersService.ROOT.equals(projectFoldersService.getProjectFolderIdOrRoot(folderId))) {
            if (type == Privileges.ProjectFolderLevelPrivilegeType.READ) return;
            if (type == Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS && authCtx.getPermissions().mayCreateProjects()) return;
        } else if (projectFoldersService.hasFolderPrivilegeUnsafe(authCtx, folderId, type)) {
            return;
        }
        throw new DKUSecurityException("Action forbidden, you need the " + type + " right on project folder " + folderId);
    }

    @Override
    public boolean hasAnyClusterAccess(AuthCtx authCtx, String clusterId) {
        // Any access is measured as the USE right.
        return hasClusterPrivilege(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.USE);
    }

    /** An admin or a caller who may manage clusters has every right; the owner too; else the items of the caller's groups. */
    @Override
    public boolean hasClusterPrivilege(AuthCtx authCtx, String clusterId, Privileges.ClusterLevelPrivilegeType type) {
        Cluster cluster = clustersService.getOrNullUnsafe(clusterId);
        // An unknown cluster is refused before the admin test, so even an admin gets false for it.
        if (cluster == null || authCtx == null) return false;
        if (isAdmin(authCtx) || authCtx.getPermissions().mayManageClusters()) return true;
        String user = authCtx.getAssociatedDSSUser();
        if (user != null && user.equals(cluster.owner)) return true;
        // Only group items are matched here, through the caller's groups; null items and items
        // without a group are skipped.
        return cluster.permissions.stream().anyMatch(i -> i != null && i.group != null && authCtx.getGroups().contains(i.group) && i.grants(type));
    }

    @Override
    public void checkClusterPrivileges(AuthCtx authCtx, String clusterId, Privileges.ClusterLevelPrivilegeType type) throws DKUSecurityException {
        // Fails for an unknown cluster before the privilege check, so the not-found error comes
        // first.
        clustersService.getMandatoryUnsafe(clusterId);
        if (!hasClusterPrivilege(authCtx, clusterId, type)) {
            throw new DKUSecurityException("Action forbidden, you need the " + type + " right on cluster " + clusterId);
        }
    }

    @Override
    public boolean hasAnyCodeStudioTemplateAccess(AuthCtx authCtx, String templateId) {
        return hasCodeStudioTemplatePrivilege(authCtx, templateId, Privileges.CodeStudioTemplatePrivilegeType.USE);
    }

    /** An admin and the owner have every right; else the items of the caller's groups. */
    @Override
    public boolean hasCodeStudioTemplatePrivilege(AuthCtx authCtx, String templateId, Privileges.CodeStudioTemplatePrivilegeType type) {
        CodeStudioTemplate template = codeStudioTemplatesService.getOrNullUnsafe(templateId);
        // As for clusters, an unknown template returns false even for an admin.
        if (template == null || authCtx == null) return false;
        if (isAdmin(authCtx)) return true;
        String user = authCtx.getAssociatedDSSUser();
        if (user != null && user.equals(template.owner)) return true;
        return template.permissions.stream().anyMatch(i -> i != null && i.group != null && authCtx.getGroups().contains(i.group) && i.grants(type));
    }

    @Override
    public void checkDatasetPrivileges(AuthCtx authCtx, com.daltetra.dip.util.DatasetLocUtils.DatasetLoc loc, Privileges.DatasetLevelPrivilegeType... types) throws DKUSecurityException {
        for (Privileges.DatasetLevelPrivilegeType type : types) {
            // Each right makes its own checkProjectPrivileges call, so existence is checked once
            // per type and the first missing right throws.
            checkProjectPrivileges(authCtx, loc.getProjectKey(), type.name().startsWith("WRITE_")
                    ? Privileges.ProjectLevelPrivilegeType.WRITE_CONF : Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
    }

    /** Whether the caller has the right on the business app: an admin, or through its default permission or an item for the caller. */
    public boolean hasBusinessAppPrivilege(AuthCtx authCtx, BusinessAppSettings settings, BusinessAppsService.BusinessAppPrivilegeType type) {
        // Admin is checked before the null tests, and a null caller then gets false.
        if (isAdmin(authCtx)) return true;
        if (authCtx == null || settings == null) return false;
        // A default permission that grants the type opens the app to every caller, user or key,
        // without looking at items.
        if (settings.defaultPermission != null && settings.defaultPermission.grants(type)) return true;
        String user = authCtx.getAssociatedDSSUser();
        return settings.permissions.stream().anyMatch(i -> i != null && i.grants(type)
                && ((user != null && user.equals(i.user)) || (i.group != null && authCtx.getGroups().contains(i.group))));
    }

    /** Fails with 404 if the business app is not installed, 403 unless the caller has the right on it. */
    public void checkBusinessAppPrivileges(AuthCtx authCtx, String businessAppId, BusinessAppsService.BusinessAppPrivilegeType type) throws DKUSecurityException {
        // Only the settings are read, which is all the privilege test needs.
        BusinessApp app = businessAppsDAO.getOrNull(businessAppId, BusinessAppsDAO.ReadOption.READ_SETTINGS);
        if (app == null) throw new NotFoundException("Business app does not exist: " + businessAppId);
        if (!hasBusinessAppPrivilege(authCtx, app.settings, type)) {
            throw new DKUSecurityException("Action forbidden, you need the " + type + " right on business app " + businessAppId);
        }
    }

    @Override
    public void checkReadDashboardPermission(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType objectType, String objectId) throws DKUSecurityException {
        // ProjectsService makes the whole decision in READ mode, dashboard reader authorizations
        // included.
        if (!projectsService.hasPermissionRegardlessOfContext(authCtx, projectKey, objectType, objectId, SerializedProject.ReaderAuthorization.Mode.READ)) {
            throw new DKUSecurityException("Action forbidden, you may not read " + objectType + " " + projectKey + "." + objectId);
        }
    }

    public boolean hasCodeEnvPrivilege(AuthCtx authCtx, CodeEnvModel.EnvLang envLang, String envName, Privileges.CodeEnvLevelPrivilegeType type) {
        // Admin returns before the env's security definition is read, so an admin gets true even
        // for an env that does not exist.
        if (isAdmin(authCtx)) return true;
        CodeEnvModel.CodeEnvSecurityDef def;
        try {
            def = CodeEnvUtilsBase.getSecurityDefOrNull(envLang, envName);
        } catch (IOException e) {
            // A read failure becomes an unchecked exception rather than a refusal.
            throw new IllegalStateException("Cannot read code env " + envName, e);
        }
        if (def == null || authCtx == null) return false;
        String user = authCtx.getAssociatedDSSUser();
        if (user != null && user.equals(def.owner)) return true;
        // usableByAll opens only USE; other rights still need the owner or an item.
        if (type == Privileges.CodeEnvLevelPrivilegeType.USE && def.usableByAll) return true;
        // An item matches on user or group, then its flags decide: manageUsers gives every right,
        // update every right except MANAGE_USERS, and use only USE. So an item with only update
        // passes USE but not MANAGE_USERS.
        return def.permissions.stream().anyMatch(i -> i != null
                && ((user != null && user.equals(i.user)) || (i.group != null && authCtx.getGroups().contains(i.group)))
                && (i.manageUsers || (i.update && type != Privileges.CodeEnvLevelPrivilegeType.MANAGE_USERS)
                    || (i.use && type == Privileges.CodeEnvLevelPrivilegeType.USE)));
    }

    /** Fails unless the caller has every one of the privileges on the code env. */
    public void checkCodeEnvPrivileges(AuthCtx authCtx, CodeEnvModel.EnvLang envLang, String envName, Privileges.CodeEnvLevelPrivilegeType[] types)
            throws DKUSecurityException {
        // Each type runs the single-type check in turn, so existence is checked again every time
        // and the first refused type throws.
        for (Privileges.CodeEnvLevelPrivilegeType type : types) checkCodeEnvPrivileges(authCtx, envLang, envName, type);
    }

    @Override
    public void checkCodeEnvPrivileges(AuthCtx authCtx, CodeEnvModel.EnvLang envLang, String envName, Privileges.CodeEnvLevelPrivilegeType type) throws DKUSecurityException {
        // Existence is checked before the privilege, so a missing env gives the not-found error
        // even to an admin.
        CodeEnvUtilsBase.checkEnvExists(envLang, envName);
        if (!hasCodeEnvPrivilege(authCtx, envLang, envName, type)) {
            throw new DKUSecurityException("Action forbidden, you need the " + type + " right on code env " + envName);
        }
    }

    @Override
    public void checkCreateCodeEnvPrivilege(AuthCtx authCtx) throws DKUSecurityException {
        // A null caller is refused; otherwise only the instance permission counts, not the admin
        // flag.
        if (authCtx == null || !authCtx.getPermissions().mayCreateCodeEnvs()) {
            throw new DKUSecurityException("Action forbidden, you may not create code envs");
        }
    }

    /** Whether the project's permission item gives the right, directly or through a larger one. */
    public static boolean permissionItemIncludes(SerializedProject.PermissionItem item, Privileges.ProjectLevelPrivilegeType type) {
        // A null item includes nothing.
        return item != null && item.grants(type);
    }
}
