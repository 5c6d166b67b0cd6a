package com.daltetra.dip.projects.apps;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.transactions.TransactionContext;

/**
 * Projects used as apps: an app template carries a manifest, stored as
 * {@code config/projects/<KEY>/app-manifest.json}; an app instance is a project made from a template.
 */
@Service
public class AppsService {
    @Autowired private ProjectsService projectsService;
    @Autowired private IPermissionsService permissionsService;

    static String manifestPath(String projectKey) {
        return "projects/" + projectKey + "/app-manifest.json";
    }

    public static Privileges.ProjectLevelPrivilegeType minimumPermissionForEditingAppDesigner() {
        return Privileges.ProjectLevelPrivilegeType.WRITE_CONF;
    }

    public static Privileges.ProjectLevelPrivilegeType minimumPermissionForSwitchingAppDesignerType() {
        return Privileges.ProjectLevelPrivilegeType.ADMIN;
    }

    /** The project's manifest, or the one it would start with: the project's key, name and description. */
    public AppManifest getAppTemplateManifestForProject_T(String projectKey) {
        AppManifest m = TransactionContext.retrieve().readObjectUnsafe(manifestPath(projectKey), AppManifest.class);
        if (m != null) return m;
        SerializedProject p = projectsService.getMandatoryUnsafe(projectKey);
        m = new AppManifest();
        m.id = p.projectKey;
        m.label = p.name;
        m.description = p.shortDesc;
        return m;
    }

    /** The manifest of the template the instance was made from; the caller needs to read that template. */
    public AppManifest getAppInstanceManifestForProject_T(AuthCtx authCtx, String projectKey) throws DKUSecurityException {
        SerializedProject p = projectsService.getMandatoryUnsafe(projectKey);
        if (p.instantiatedFromApp == null || projectsService.getOrNullUnsafe(p.instantiatedFromApp) == null) {
            throw new IllegalArgumentException("The app template of project " + projectKey + " does not exist any more");
        }
        permissionsService.checkProjectPrivileges(authCtx, p.instantiatedFromApp, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        return getAppTemplateManifestForProject_T(p.instantiatedFromApp);
    }

    public void saveAppTemplateManifestForProject(String projectKey, AppManifest manifest) {
        projectsService.getMandatoryUnsafe(projectKey);
        TransactionContext.retrieveWrite().writeObject(manifestPath(projectKey), manifest);
    }

    /** Makes the project an app template: it gets its starting manifest unless it has one. */
    public void appTemplatify_T(SerializedProject project) {
        if (!TransactionContext.retrieve().exists(manifestPath(project.projectKey))) {
            saveAppTemplateManifestForProject(project.projectKey, getAppTemplateManifestForProject_T(project.projectKey));
        }
    }

    /** Makes the project a regular one: an instance forgets its template; a template keeps its manifest for later. */
    public void unAppTemplatify_T(SerializedProject project) {
        project.instantiatedFromApp = null;
    }
}
