/*
 * Manages app templates and app instances: finding the template for an app id, listing apps and
 * checking rights on them, reading and writing manifests, and creating instances. Methods ending
 * in _T expect a transaction already open on the thread, which is what TransactionContext.retrieve
 * reads from, while startInstantiate_NT opens its own. A manifest is read with a fallback built
 * from the project, so every template has one even before one is saved. Instantiation validates
 * under a read transaction, then a background future duplicates the template and, in a write
 * transaction, marks the copy as an instance and applies the variables.
 */
package com.daltetra.dip.projects.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.projects.importexport.model.ProjectDuplicateOptions;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.controllers.ProjectImportExportController;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.variables.VariablesService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * Projects used as apps: an app template carries a manifest, stored as
 * {@code config/projects/<KEY>/app-manifest.json}; an app instance is a project made from a template.
 * An app's id is its template's manifest id (the template's key unless the manifest says otherwise).
 */
@Service
public class AppsService {
    @Autowired private ProjectsService projectsService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private FutureService futureService;
    /**
     * Does the project duplication that every instantiation starts from.
     */
    @Autowired private ProjectImportExportController importExportController;

    public static class AppListItem {
        public String appId;
        public String label;
        public String description;
        /**
         * The template's project key, which can differ from appId.
         */
        public String projectKey;
        /**
         * Copied from the template project's tags, not from its manifest.
         */
        public List<String> tags = new ArrayList<>();
    }

    public static class AppsList {
        public List<AppListItem> items = new ArrayList<>();
    }

    public static class AppInstantiationRequest {
        public String targetProjectKey;
        public String targetProjectName;
        public String appInstanceCreatorFullId;
        public JsonObject variables;
        public Boolean isTemporaryAppInstance;
    }

    public static class AppInstantiationParams {
        public final String targetProjectKey;
        public final String targetProjectName;
        public final String targetProjectFolderId;
        public final String appInstanceCreatorFullId;
        /** Set on the new project's local variables, over those of the template. */
        public final JsonObject variables;
        /**
         * Copied onto the new project as given, null included.
         */
        public final Boolean isTemporaryAppInstance;

        public AppInstantiationParams(String targetProjectKey, String targetProjectName, String targetProjectFolderId,
                                      String appInstanceCreatorFullId, JsonObject variables, Boolean isTemporaryAppInstance) {
            this.targetProjectKey = targetProjectKey;
            this.targetProjectName = targetProjectName;
            this.targetProjectFolderId = targetProjectFolderId;
            this.appInstanceCreatorFullId = appInstanceCreatorFullId;
            this.variables = variables;
            this.isTemporaryAppInstance = isTemporaryAppInstance;
        }
    }

    public static class AppInstantiationResult {
        public String appId;
        public String targetProjectKey;
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }

    /**
     * The path is relative to the transaction's storage root; for example, key SALES gives
     * "projects/SALES/app-manifest.json".
     */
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
        // readObjectUnsafe gives null when no manifest is stored. The fallback is built anew on
        // each call and never saved here, so it follows later changes to the project's name and
        // description until a manifest is saved.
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
        // Fails both when the project is not an instance and when its template has been deleted
        // since.
        if (p.instantiatedFromApp == null || projectsService.getOrNullUnsafe(p.instantiatedFromApp) == null) {
            throw new IllegalArgumentException("The app template of project " + projectKey + " does not exist any more");
        }
        // The caller needs READ_CONF on the template itself, not only on the instance; a denial
        // throws DKUSecurityException.
        permissionsService.checkProjectPrivileges(authCtx, p.instantiatedFromApp, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        return getAppTemplateManifestForProject_T(p.instantiatedFromApp);
    }

    public void saveAppTemplateManifestForProject(String projectKey, AppManifest manifest) {
        // Called only so that an unknown project fails before anything is written; the write needs
        // a write transaction on the thread.
        projectsService.getMandatoryUnsafe(projectKey);
        TransactionContext.retrieveWrite().writeObject(manifestPath(projectKey), manifest);
    }

    /** Makes the project an app template: it gets its starting manifest unless it has one. */
    public void appTemplatify_T(SerializedProject project) {
        // An existing manifest is kept as it is, so a project made a template again gets back its
        // earlier edits.
        if (!TransactionContext.retrieve().exists(manifestPath(project.projectKey))) {
            saveAppTemplateManifestForProject(project.projectKey, getAppTemplateManifestForProject_T(project.projectKey));
        }
    }

    /** Makes the project a regular one: an instance forgets its template; a template keeps its manifest for later. */
    public void unAppTemplatify_T(SerializedProject project) {
        // The manifest file is not deleted, which is what lets appTemplatify_T find it again.
        project.instantiatedFromApp = null;
    }

    /** The app templates, by key. */
    private Map<String, AppManifest> listAppTemplateManifests_T() {
        // LinkedHashMap keeps the order listAllUnsafe gives, and that order decides which template
        // wins when two share an app id.
        Map<String, AppManifest> ret = new java.util.LinkedHashMap<>();
        for (SerializedProject p : projectsService.listAllUnsafe()) {
            // Only projects whose app type is APP_TEMPLATE count; a project with a manifest file
            // but another type is left out.
            if (p.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE) {
                ret.put(p.projectKey, getAppTemplateManifestForProject_T(p.projectKey));
            }
        }
        return ret;
    }

    /** The key of the app's template: 404 if there is no such app, 400 if the project of that key is no app template. */
    public String getAppTemplateProjectKey_T(String appId) {
        for (Map.Entry<String, AppManifest> e : listAppTemplateManifests_T().entrySet()) {
            // A blank manifest id falls back to the project key. For example, template SALES with
            // manifest id "sales-app": asking for "sales-app" returns SALES, while asking for
            // "SALES" matches nothing and, since project SALES exists, gives the
            // IllegalArgumentException below.
            if (appId.equals(StringUtils.defaultIfBlank(e.getValue().id, e.getKey()))) return e.getKey();
        }
        if (projectsService.getOrNullUnsafe(appId) != null) {
            throw new IllegalArgumentException("Project " + appId + " is not an app template");
        }
        throw new NotFoundException("App does not exist: " + appId);
    }

    public List<String> listAppIds_T() {
        // Uses the same id rule as above, so two templates with the same id both appear.
        return listAppTemplateManifests_T().entrySet().stream().map(e -> StringUtils.defaultIfBlank(e.getValue().id, e.getKey()))
                .collect(Collectors.toList());
    }

    /** The apps the caller may instantiate. */
    public AppsList listAppTemplates_T(AuthCtx authCtx) {
        AppsList ret = new AppsList();
        for (Map.Entry<String, AppManifest> e : listAppTemplateManifests_T().entrySet()) {
            // Templates on which the caller lacks EXECUTE_APP are skipped silently rather than
            // reported.
            if (!permissionsService.hasProjectPrivilege(authCtx, e.getKey(), Privileges.ProjectLevelPrivilegeType.EXECUTE_APP)) continue;
            SerializedProject p = projectsService.getMandatoryUnsafe(e.getKey());
            AppListItem item = new AppListItem();
            item.appId = StringUtils.defaultIfBlank(e.getValue().id, e.getKey());
            item.label = e.getValue().label;
            item.description = e.getValue().description;
            item.projectKey = e.getKey();
            if (p.tags != null) item.tags.addAll(p.tags);
            ret.items.add(item);
        }
        return ret;
    }

    /** Instantiating an app takes the EXECUTE_APP right on its template. */
    public void checkAppInstantiatePerm_T(AuthCtx authCtx, String appId) throws DKUSecurityException {
        permissionsService.checkProjectPrivileges(authCtx, getAppTemplateProjectKey_T(appId), Privileges.ProjectLevelPrivilegeType.EXECUTE_APP);
    }

    public AppManifest getAppTemplateManifest_T(String appId) {
        return getAppTemplateManifestForProject_T(getAppTemplateProjectKey_T(appId));
    }

    /**
     * Makes a new project from the app's template in the background: a copy of the template (with
     * its data if copyData) under the target key, made an instance of the app, owned by the caller,
     * with the variables set. With wait, answers once it is done.
     */
    public FutureResponse<AppInstantiationResult> startInstantiate_NT(AuthCtx authCtx, String appId, AppInstantiationParams params,
                                                                      boolean wait, boolean copyData) throws Exception {
        String templateKey;
        AppManifest manifest;
        // Validation runs in a short read transaction that is closed before the copy starts, so
        // the background work holds no part of it.
        try (Transaction t = transactionService.beginRead()) {
            // An unknown app id throws here, before any project is created.
            templateKey = getAppTemplateProjectKey_T(appId);
            manifest = getAppTemplateManifestForProject_T(templateKey);
            if (!ProjectsService.isValidProjectKey(params.targetProjectKey)) {
                throw new IllegalArgumentException("Invalid project key '" + params.targetProjectKey + "': use letters, digits and underscores");
            }
            if (projectsService.getOrNullUnsafe(params.targetProjectKey) != null) {
                throw new IllegalArgumentException("Project " + params.targetProjectKey + " already exists");
            }
            // The caller must be able to write into the target folder. EXECUTE_APP on the template
            // is not checked here; checkAppInstantiatePerm_T does that.
            permissionsService.checkProjectFolderPrivilege(authCtx, params.targetProjectFolderId, Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS);
        }
        ProjectDuplicateOptions options = new ProjectDuplicateOptions();
        options.targetProjectKey = params.targetProjectKey;
        // The name falls back to the manifest label, then to the app id; for example, a blank name
        // with label "Sales report" gives "Sales report".
        options.targetProjectName = StringUtils.defaultIfBlank(params.targetProjectName, StringUtils.defaultIfBlank(manifest.label, appId));
        options.targetProjectFolderId = params.targetProjectFolderId;
        // copyData chooses FULL, which copies the template's data as well, instead of MINIMAL.
        options.duplicationMode = copyData ? ProjectDuplicateOptions.DuplicationMode.FULL : ProjectDuplicateOptions.DuplicationMode.MINIMAL;
        // compute runs in the background with the caller's AuthCtx, and the thread's name includes
        // the app id.
        SimpleFutureThread<AppInstantiationResult> thread = new SimpleFutureThread<>(authCtx, "instantiate-app-" + appId) {
            @Override
            protected AppInstantiationResult compute() throws Exception {
                AppInstantiationResult ret = new AppInstantiationResult();
                ret.appId = appId;
                ret.targetProjectKey = params.targetProjectKey;
                // The duplication's import messages become the result's messages, and a newly
                // generated secret key is passed to processDuplicate.
                ret.messages = importExportController.processDuplicate(templateKey, authCtx, SecretKeyGenerator.generate(16), options).importResult.messages;
                // The copy is marked in its own write transaction after the duplicate exists, so
                // getMandatoryUnsafe finds the new project.
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    SerializedProject p = projectsService.getMandatoryUnsafe(params.targetProjectKey);
                    p.projectAppType = SerializedProject.ProjectAppType.APP_INSTANCE;
                    p.instantiatedFromApp = templateKey;
                    p.generatingAppId = appId;
                    p.isTemporaryAppInstance = params.isTemporaryAppInstance;
                    p.appInstanceCreatorFullId = params.appInstanceCreatorFullId;
                    // Without an associated user, the copy keeps the owner the duplication gave
                    // it.
                    if (authCtx.getAssociatedDSSUser() != null) p.owner = authCtx.getAssociatedDSSUser();
                    projectsService.save(p, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN);
                    // The requested variables are added to the local variables that came over from
                    // the template. JsonObject.add replaces a key that already exists, so a
                    // requested value wins. params.variables must not be null, since its entrySet
                    // is read directly.
                    VariablesService.ProjectVariables pv = VariablesService.readLocalUnresolvedProjectVariables(p.projectKey, t);
                    for (Map.Entry<String, JsonElement> v : params.variables.entrySet()) {
                        pv.local.add(v.getKey(), v.getValue());
                    }
                    VariablesService.writeLocalProjectVariables(p.projectKey, t, pv, false);
                    // The commit message names both the new project and the app.
                    t.commit("Made project " + p.projectKey + " an instance of app " + appId);
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                // The new project is the future's single target, of type PROJECT.
                FuturePayload fp = FuturePayload.newSimple("instantiate-app", "Instantiating app " + appId);
                fp.targets.add(new FuturePayload.FuturePayloadTarget(params.targetProjectKey, params.targetProjectKey, params.targetProjectKey, "PROJECT"));
                return fp;
            }
        };
        // The anonymous TypeToken carries the result type. With wait, the call blocks until the
        // final response; otherwise it returns the running future's response at once.
        FutureResponse<AppInstantiationResult> fr = futureService.runFuture(thread, 100, new TypeToken<>() {});
        return wait ? futureService.waitForFinalResponse(fr) : fr;
    }
}
