/*
 * Wraps the DAO reads in a read transaction, reused or begun as needed, and writes settings in a
 * write transaction. Instance creation and upgrade run as background futures through run.
 * createInstance imports the installed app folder as a new project, then marks it as an instance.
 * upgradeInstance rewrites the project's config files from the app folder and deletes the ones the
 * app does not write. In both, the app is resolved before the future starts, so an unknown app
 * fails the call itself.
 */
package com.daltetra.dip.businessapps;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.businessapps.model.BusinessAppSettings;
import com.daltetra.dip.businessapps.model.CreateOrUpgradeInstanceParams;
import com.daltetra.dip.businessapps.model.CreateOrUpgradeInstanceResult;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.projects.importexport.ProjectImporter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.reflect.TypeToken;

/**
 * Business apps: projects packaged with a descriptor (see {@link BusinessAppsDAO}), of which users
 * make instances, projects of type BUSINESS_APP. An instance is upgraded to the version installed.
 * Business apps can be switched off with {@code dku.businessApps.enabled=false} in {@code dip.properties}.
 */
@Service
public class BusinessAppsService {
    private static final DKULogger logger = DKULogger.getLogger("dku.businessapps");

    @Autowired private BusinessAppsDAO businessAppsDAO;
    @Autowired private ProjectsService projectsService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private FutureService futureService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;

    /** USE: see the app and its instances; CREATE: also make and upgrade instances. */
    public enum BusinessAppPrivilegeType { USE, CREATE }

    /** Whether the instance's licence allows business apps. */
    public boolean areBusinessAppsAllowed() {
        // Asks the licence enforcement service each time; nothing is cached here.
        return licenseEnforcementService.getFeaturesStatus().businessAppsAllowed;
    }

    public void checkBusinessAppsAllowedOrThrow() throws DKUSecurityException {
        if (!areBusinessAppsAllowed()) throw new LicenseRestrictionException("Business apps are not available in your license");
    }

    public List<BusinessApp> list(BusinessAppsDAO.ReadOption... options) {
        // Reuses the thread's transaction or begins a read one, since the DAO reads settings
        // through it.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return businessAppsDAO.list(options);
        }
    }

    public BusinessApp getMandatory(String id, BusinessAppsDAO.ReadOption... options) {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            BusinessApp app = businessAppsDAO.getOrNull(id, options);
            // Turns the DAO's null into NotFoundException, so callers always get an app.
            if (app == null) throw new NotFoundException("Business app does not exist: " + id);
            return app;
        }
    }

    public void saveSettings(String id, BusinessAppSettings settings) {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(null)) {
            // Checks that the app exists inside the write transaction; an unknown id throws and
            // nothing is committed.
            getMandatory(id);
            businessAppsDAO.saveSettings(id, settings);
            t.commit("Saved settings of business app " + id);
        }
    }

    /** The instances of the app the caller may read; the app itself is not checked. */
    public List<SerializedProject> listInstancesUnsafe(AuthCtx authCtx, String id) {
        // Scans every project, keeping BUSINESS_APP projects of this app id whose configuration
        // the caller may read. A null id throws NullPointerException on the first business app
        // project.
        return projectsService.listAllUnsafe().stream()
                .filter(p -> p.projectType == SerializedProject.ProjectType.BUSINESS_APP && id.equals(p.businessAppId))
                .filter(p -> permissionsService.hasProjectPrivilege(authCtx, p, Privileges.ProjectLevelPrivilegeType.READ_CONF))
                .collect(Collectors.toList());
    }

    /** Makes the project of the app's installed version under the key asked, in the background. */
    public FutureResponse<CreateOrUpgradeInstanceResult> createInstance(DSSAuthCtx authCtx, CreateOrUpgradeInstanceParams params) throws Exception {
        BusinessApp app = getMandatory(params.businessAppId, BusinessAppsDAO.ReadOption.READ_DESCRIPTOR);
        return run(authCtx, "create", params.projectKey, () -> {
            CreateOrUpgradeInstanceResult ret = newResult(app, params.projectKey);
            ProjectImporter.ProjectImportSettings pis = new ProjectImporter.ProjectImportSettings();
            pis.targetProjectKey = params.projectKey;
            // The app folder is imported as a project export under the asked key, with the folder
            // permission check skipped; the import's messages become the result's messages.
            pis.skipFolderPermissionCheck = true;
            ret.messages = new ProjectImporter(authCtx, BusinessAppsDAO.getAppFolder(app.id), pis).run().messages;
            // After the import, a second write transaction turns the new project into an instance
            // by setting its type, app id and version, name, description and owner.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                SerializedProject p = projectsService.getMandatoryUnsafe(params.projectKey);
                p.projectType = SerializedProject.ProjectType.BUSINESS_APP;
                p.businessAppId = app.id;
                p.businessAppVersion = app.desc.version;
                // A blank or missing project name falls back to the name in the app's descriptor.
                p.name = StringUtils.defaultIfBlank(params.projectName, app.desc.name);
                p.shortDesc = params.shortDesc;
                // The owner is replaced only when the context has an associated user; otherwise it
                // is left as the import set it.
                if (authCtx.getAssociatedDSSUser() != null) p.owner = authCtx.getAssociatedDSSUser();
                projectsService.save(p, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN);
                t.commit("Made project " + p.projectKey + " an instance of business app " + app.id + " " + app.desc.version);
            }
            return ret;
        });
    }

    /**
     * Replaces the instance's configuration by that of the app's installed version, in the
     * background. The instance keeps its settings (name, owner, permissions), variables and data.
     */
    public FutureResponse<CreateOrUpgradeInstanceResult> upgradeInstance(DSSAuthCtx authCtx, String id, String projectKey) throws Exception {
        BusinessApp app = getMandatory(id, BusinessAppsDAO.ReadOption.READ_DESCRIPTOR);
        return run(authCtx, "upgrade", projectKey, () -> {
            CreateOrUpgradeInstanceResult ret = newResult(app, projectKey);
            // The project's config folder on disk, listed to find the files the new version does
            // not have.
            File projectDir = ApplicationConfigurator.getFile("config", "projects", projectKey);
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                SerializedProject p = projectsService.getMandatoryUnsafe(projectKey);
                // The returned paths are matched against the project's existing files, which are
                // made relative with forward slashes.
                Set<String> written = new HashSet<>(ProjectImporter.writeConfigFiles(t, BusinessAppsDAO.getAppFolder(app.id), projectKey));
                List<String> old;
                try (Stream<Path> s = Files.walk(projectDir.toPath())) {
                    // Relative to the project folder and using / on every OS, so they compare with
                    // the written paths; e.g. a\b.json becomes a/b.json on Windows.
                    old = s.filter(Files::isRegularFile).map(f -> projectDir.toPath().relativize(f).toString().replace(File.separatorChar, '/'))
                            .collect(Collectors.toList());
                }
                for (String rel : old) {
                    // Deletes every old file the app did not write, except any path beginning with
                    // .git and the top-level params.json and variables.json, which keep the
                    // instance's settings and variables.
                    if (!written.contains(rel) && !rel.startsWith(".git") && !rel.equals("params.json") && !rel.equals("variables.json")) {
                        // Deleted through the transaction under the projects/ prefix, so the
                        // deletes are committed together with the writes.
                        t.delete("projects/" + projectKey + "/" + rel);
                    }
                }
                // Read from the project before it is overwritten, so the result reports the old
                // version, or null if the project had none.
                ret.previousVersion = p.businessAppVersion;
                p.businessAppVersion = app.desc.version;
                projectsService.save(p, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN);
                t.commit("Upgraded project " + projectKey + " to business app " + app.id + " " + app.desc.version);
            }
            // Added only after the commit returns, so a failed commit throws instead of reporting
            // success.
            ret.messages.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null,
                    "Upgraded " + projectKey + " from " + ret.previousVersion + " to " + app.desc.version, null));
            return ret;
        });
    }

    /**
     * Fills the fields both actions report the same way; createInstance then sets the messages,
     * and upgradeInstance sets the previous version.
     */
    private static CreateOrUpgradeInstanceResult newResult(BusinessApp app, String projectKey) {
        CreateOrUpgradeInstanceResult ret = new CreateOrUpgradeInstanceResult();
        ret.projectKey = projectKey;
        ret.businessAppId = app.id;
        ret.businessAppVersion = app.desc.version;
        return ret;
    }

    /**
     * The body of a future, free to throw checked exceptions.
     */
    private interface Work {
        CreateOrUpgradeInstanceResult run() throws Exception;
    }

    /**
     * Builds a future thread named after the action and project key and runs work in it with
     * authCtx. Its payload lists the project as its target.
     */
    private FutureResponse<CreateOrUpgradeInstanceResult> run(DSSAuthCtx authCtx, String action, String projectKey, Work work) throws Exception {
        SimpleFutureThread<CreateOrUpgradeInstanceResult> thread = new SimpleFutureThread<>(authCtx, "business-app-" + action + "-" + projectKey) {
            @Override
            protected CreateOrUpgradeInstanceResult compute() throws Exception {
                logger.info("Business app instance " + projectKey + ": " + action);
                return work.run();
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = FuturePayload.newSimple("business-app-instance-" + action, "Business app instance " + projectKey + ": " + action);
                fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, projectKey, projectKey, "PROJECT"));
                return fp;
            }
        };
        return futureService.runFuture(thread, 100, new TypeToken<>() {});
    }
}
