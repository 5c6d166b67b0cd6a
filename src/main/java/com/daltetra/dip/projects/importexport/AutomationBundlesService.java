/*
 * Manages the bundles of the automation node. It stores uploaded or server-side archives under
 * each project, lists and deletes them, and hands activation and preloading to BundleActivator and
 * BundlePreloader as background futures. Every change to a project's bundle folders, every preload
 * state update and every activation runs inside synchronized (lockFor(projectKey)), so these steps
 * never interleave for one project. Streams are first saved to a temporary file and then take the
 * same path as archives already on the server. Creating a project from a bundle chains the steps:
 * read the manifest and the design settings, create the project, import without the key check,
 * then activate.
 */
package com.daltetra.dip.projects.importexport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra.PermissionsPropagationPolicy;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

/**
 * Bundles imported into the projects of this (automation) node: {@code imported_bundles/<KEY>/<bundleId>/}
 * holds the state file {@code bundle-state.json} and the extracted archive under {@code content/}.
 */
@Service
public class AutomationBundlesService extends AbstractBundleService {
    private static final DKULogger logger = DKULogger.getLogger("dku.bundles.automation");

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private FutureService futureService;

    /**
     * The reply of listImported; its list is empty, never null, when the project has no bundle.
     */
    public static class ImportedBundlesList {
        public List<CommonBundleUtils.ImportedBundleSummary> bundles = new ArrayList<>();
    }

    @Override
    protected String getRootFolderName() {
        return "imported_bundles";
    }

    @Override
    protected String getStateFileName() {
        return "bundle-state.json";
    }

    /**
     * Holds the extracted archive, which BundleActivator and BundlePreloader read. An import
     * creates it only by renaming a finished extraction.
     */
    private File getContentDir(String projectKey, String bundleId) {
        return new File(getBundleDir(projectKey, bundleId), "content");
    }

    private SerializedProject getProjectMandatory(String projectKey) {
        // The read transaction is closed on return, so the project is a snapshot taken at call
        // time. listImported and deleteBundle read its activeBundleState.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return projectsService.getMandatoryUnsafe(projectKey);
        }
    }

    /** A path given by an API caller must name an existing file of this server. */
    private static void checkArchivePath(File archive, boolean userSuppliedPath) {
        // Only API-supplied paths are checked; the stream methods pass false for the temporary
        // files they just wrote. A user path is refused if it is relative, a directory or
        // unreadable, so "bundle.zip" fails for not being absolute even if it exists in the
        // working directory.
        if (userSuppliedPath && (!archive.isAbsolute() || !archive.isFile() || !archive.canRead())) {
            throw ErrorContext.iaef("Not a readable file on this server (an absolute path is needed): %s", archive.getPath());
        }
    }

    /** The bundles imported into the project, oldest first, the active one marked. */
    /** What an imported bundle tells of itself. */
    public CommonBundleUtils.BundleDetails getBundleDetails(String projectKey, String bundleId) throws IOException {
        // Reads the same state file as the other methods, mapped to BundleDetails instead. An
        // unknown bundle gives NotFoundException.
        return readStateMandatory(projectKey, bundleId, CommonBundleUtils.BundleDetails.class);
    }

    public ImportedBundlesList listImported(String projectKey) throws IOException {
        // The project is read before the folder scan because its activeBundleState is needed to
        // mark the active bundle.
        SerializedProject project = getProjectMandatory(projectKey);
        ImportedBundlesList ret = new ImportedBundlesList();
        // listFiles returns null when the folder does not exist, as before the first import, or
        // cannot be read; both yield an empty list.
        File[] dirs = getProjectBundlesDir(projectKey).listFiles(File::isDirectory);
        if (dirs == null) return ret;
        for (File dir : dirs) {
            CommonBundleUtils.ImportedBundleSummary s = readStateOrNull(dir, CommonBundleUtils.ImportedBundleSummary.class);
            // Folders without a state file are skipped. An import in progress already has its
            // folder but writes the state last, and a failed import deletes its folder.
            if (s == null) continue;
            // The active flag is computed on every listing from the project settings and is never
            // taken from the stored state.
            s.active = project.activeBundleState != null && s.bundleId.equals(project.activeBundleState.bundleId);
            ret.bundles.add(s);
        }
        // Sorted by import time in milliseconds, oldest first, because the order of listFiles is
        // unspecified.
        ret.bundles.sort(Comparator.comparingLong(s -> s.importedOn));
        return ret;
    }

    /**
     * Imports the bundle archive into the project, which must exist; its bundle id must be new there.
     * Unless allowed, the bundle must come from a project of the same key.
     */
    public String importBundleArchive(AuthCtx authCtx, String projectKey, File archive, boolean userSuppliedPath, boolean allowProjectKeyMismatch) throws IOException {
        // The checks run in this order (path, project, manifest key), so nothing is written to
        // disk unless all of them pass.
        checkArchivePath(archive, userSuppliedPath);
        getProjectMandatory(projectKey);
        ExportedProject manifest = CommonBundleUtils.readManifest(archive);
        // With the check on, a bundle exported from project A can only go into a project named A.
        // Project creation passes true because its key may differ.
        if (!allowProjectKeyMismatch && !manifest.projectKey.equals(projectKey)) {
            throw ErrorContext.iaef("The bundle is of project %s, not %s (allow the project key mismatch to import it)", manifest.projectKey, projectKey);
        }
        // The folder is named after the manifest's bundle id, so two imports of one bundle target
        // the same folder.
        File dir = getBundleDir(projectKey, manifest.bundleId);
        // The existence test and the extraction share the project lock, so two concurrent imports
        // of the same bundle cannot both pass the test.
        synchronized (lockFor(projectKey)) {
            if (dir.exists()) throw ErrorContext.iaef("Bundle %s is already imported in project %s", manifest.bundleId, projectKey);
            // Extraction goes into a hidden subfolder that is renamed to content afterwards, so
            // content appears only once it is complete.
            File partial = new File(dir, ".content.partial");
            try {
                CommonBundleUtils.extract(archive, partial);
                // renameTo reports failure by returning false, not by throwing, hence the explicit
                // IOException, which also triggers the cleanup below.
                if (!partial.renameTo(getContentDir(projectKey, manifest.bundleId))) throw new IOException("Cannot move the bundle contents in " + dir);
                CommonBundleUtils.ImportedBundleSummary state = new CommonBundleUtils.ImportedBundleSummary();
                state.bundleId = manifest.bundleId;
                state.exportManifest = manifest;
                state.importedOn = System.currentTimeMillis();
                state.importedBy = authCtx.getAssociatedDSSUserOrIdentifier();
                // The state is written last, because readers treat a bundle folder as imported
                // only once this file exists.
                writeState(dir, state);
            } catch (IOException | RuntimeException e) {
                // Any failure removes the whole bundle folder, partial extraction included, so the
                // same bundle can be imported again. The error is then rethrown unchanged.
                CommonBundleUtils.deleteRecursively(dir);
                throw e;
            }
        }
        logger.info("Imported bundle " + manifest.bundleId + " of " + manifest.projectKey + " into project " + projectKey);
        return manifest.bundleId;
    }

    public String importBundleZipStream(AuthCtx authCtx, String projectKey, InputStream is, boolean allowProjectKeyMismatch) throws IOException {
        File tmp = saveToTempFile(is);
        try {
            // The temporary file skips checkArchivePath because it is not a caller's path. It is
            // deleted whether the import succeeds or throws.
            return importBundleArchive(authCtx, projectKey, tmp, false, allowProjectKeyMismatch);
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }
    }

    /** What activating the bundle would do; with failOnError, a bad argument if something prevents it. */
    public BundleActivator.BundleActivationCheckResult checkBundleActivation(AuthCtx authCtx, String projectKey, String bundleId, boolean failOnError) throws IOException {
        // An unknown bundle fails here with NotFoundException, before the activator reads content.
        readStateMandatory(projectKey, bundleId, CommonBundleUtils.ImportedBundleSummary.class);
        BundleActivator.BundleActivationCheckResult ret = new BundleActivator(authCtx, projectKey, bundleId, getContentDir(projectKey, bundleId)).check();
        // Without failOnError, fatal problems are only returned in the messages for the caller to
        // show.
        if (failOnError && ret.messages.anyFatal()) {
            throw ErrorContext.iaef("Bundle %s cannot be activated: %s", bundleId, ret.messages.report("; "));
        }
        return ret;
    }

    /**
     * Labels the future. For action activate-bundle and bundle B1 the description is
     * "activate-bundle B1", with one BUNDLE target naming the project and B1.
     */
    private FuturePayload payload(String action, String projectKey, String bundleId) {
        FuturePayload p = FuturePayload.newSimple(action, action + " " + bundleId);
        p.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, bundleId, bundleId, "BUNDLE"));
        return p;
    }

    public FutureResponse<BundleActivator.BundleActivationReport> startActivateBundle_NT(AuthCtx authCtx, String projectKey, String bundleId,
            BundleActivationOptions options) throws IOException, InterruptedException {
        // Checked before the thread starts, so an unknown bundle is reported to the caller at once
        // rather than as a failed future.
        readStateMandatory(projectKey, bundleId, CommonBundleUtils.ImportedBundleSummary.class);
        BundleActivator activator = new BundleActivator(authCtx, projectKey, bundleId, getContentDir(projectKey, bundleId));
        SimpleFutureThread<BundleActivator.BundleActivationReport> thread = new SimpleFutureThread<>(authCtx) {
            @Override
            protected BundleActivator.BundleActivationReport compute() throws Exception {
                // The lock is taken inside the background thread, and the state is read again
                // under it, because the bundle may be deleted before the thread gets the lock.
                // deleteBundle holds the same lock.
                synchronized (lockFor(projectKey)) {
                    readStateMandatory(projectKey, bundleId, CommonBundleUtils.ImportedBundleSummary.class);
                    return activator.activate();
                }
            }

            @Override
            public FuturePayload getPayload() {
                return payload("activate-bundle", projectKey, bundleId);
            }
        };
        // The TypeToken carries the full generic type of the response, which erasure would
        // otherwise lose.
        return futureService.runFuture(thread, 0, new TypeToken<FutureResponse<BundleActivator.BundleActivationReport>>() {});
    }

    public FutureResponse<BundlePreloader.BundlePreloadingReport> startPreloadBundle_NT(AuthCtx authCtx, String projectKey, String bundleId) throws IOException, InterruptedException {
        readStateMandatory(projectKey, bundleId, CommonBundleUtils.ImportedBundleSummary.class);
        // Resolved before the thread starts and reused when the state is written back.
        File dir = getBundleDir(projectKey, bundleId);
        BundlePreloader preloader = new BundlePreloader(authCtx, projectKey, bundleId, getContentDir(projectKey, bundleId));
        SimpleFutureThread<BundlePreloader.BundlePreloadingReport> thread = new SimpleFutureThread<>(authCtx) {
            @Override
            protected BundlePreloader.BundlePreloadingReport compute() throws Exception {
                // Preloading runs outside the project lock, so it does not block imports or
                // activations of the project; only the state update below is locked.
                BundlePreloader.BundlePreloadingReport report = preloader.preload();
                // A report with preloaded false leaves the state file untouched.
                if (report.preloaded) {
                    synchronized (lockFor(projectKey)) {
                        // The state is read again under the lock instead of reusing an earlier
                        // copy, so a change made meanwhile by another locked writer is not
                        // overwritten. If the bundle was deleted meanwhile, this throws
                        // NotFoundException.
                        CommonBundleUtils.ImportedBundleSummary state = readStateMandatory(projectKey, bundleId, CommonBundleUtils.ImportedBundleSummary.class);
                        state.preloaded = true;
                        state.preloadedOn = System.currentTimeMillis();
                        writeState(dir, state);
                    }
                }
                return report;
            }

            @Override
            public FuturePayload getPayload() {
                return payload("preload-bundle", projectKey, bundleId);
            }
        };
        return futureService.runFuture(thread, 0, new TypeToken<FutureResponse<BundlePreloader.BundlePreloadingReport>>() {});
    }

    /** Deletes an imported bundle; the project's active bundle cannot be deleted. */
    public void deleteBundle(String projectKey, String bundleId) throws IOException {
        // The lock is held across the check and the deletion, so an activation of this bundle
        // cannot run between them.
        synchronized (lockFor(projectKey)) {
            // An unknown bundle gives NotFoundException rather than a silent no-op.
            readStateMandatory(projectKey, bundleId, CommonBundleUtils.ImportedBundleSummary.class);
            SerializedProject project = getProjectMandatory(projectKey);
            // Compared with the project's activeBundleState, which BundleActivator.activate()
            // writes into params.json.
            if (project.activeBundleState != null && bundleId.equals(project.activeBundleState.bundleId)) {
                throw ErrorContext.iaef("Bundle %s is the active bundle of project %s", bundleId, projectKey);
            }
            CommonBundleUtils.deleteRecursively(getBundleDir(projectKey, bundleId));
        }
        logger.info("Deleted imported bundle " + bundleId + " of project " + projectKey);
    }

    public String createProjectUsingInitialBundleZipStream(DSSAuthCtx authCtx, InputStream is, String projectFolderId, String projectKey,
            PermissionsPropagationPolicy permissionsPropagationPolicy) throws IOException {
        File tmp = saveToTempFile(is);
        try {
            // Handles the temporary file as importBundleZipStream does: passed with
            // userSuppliedPath false and deleted in every case.
            return createProjectUsingInitialBundleArchive(authCtx, tmp, false, projectFolderId, projectKey, permissionsPropagationPolicy);
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }
    }

    /**
     * Creates a project (by default of the bundle's project key) owned by the caller, imports the
     * bundle into it and activates it. The project gets the design project's permissions as the policy says.
     */
    public String createProjectUsingInitialBundleArchive(DSSAuthCtx authCtx, File archive, boolean userSuppliedPath, String projectFolderId,
            String projectKey, PermissionsPropagationPolicy permissionsPropagationPolicy) throws IOException {
        checkArchivePath(archive, userSuppliedPath);
        ExportedProject manifest = CommonBundleUtils.readManifest(archive);
        // A blank key, null included, falls back to the manifest's key. For example, "" with a
        // bundle of project SALES creates project SALES.
        String newKey = StringUtils.isBlank(projectKey) ? manifest.projectKey : projectKey;
        if (!ProjectsService.isValidProjectKey(newKey)) throw ErrorContext.iaef("Invalid project key: %s", newKey);

        SerializedProject project = new SerializedProject();
        project.projectKey = newKey;
        // The project is named after the manifest's project name, or after the key when the
        // manifest has none.
        project.name = manifest.projectName != null ? manifest.projectName : newKey;
        project.owner = authCtx.getAssociatedDSSUser();
        // The design project's params.json is read here only for its permissions; activation later
        // writes the rest of the settings.
        SerializedProject design = readDesignProject(archive);
        if (design == null) throw ErrorContext.iae("The bundle holds no project settings (params.json)");
        // NONE copies no permission. READ_ONLY copies each item but replaces its privileges with
        // READ_CONF alone. Any other policy copies the items unchanged.
        if (permissionsPropagationPolicy != PermissionsPropagationPolicy.NONE) {
            for (SerializedProject.PermissionItem item : design.permissions) {
                // Null entries of the design permissions list are dropped.
                if (item == null) continue;
                if (permissionsPropagationPolicy == PermissionsPropagationPolicy.READ_ONLY) {
                    // Wrapped in an ArrayList so the stored list is mutable, unlike the one from
                    // List.of.
                    item.privileges = new ArrayList<>(List.of(ProjectLevelPrivilegeType.READ_CONF));
                }
                project.permissions.add(item);
            }
        }
        // The existence test and the creation share one write transaction as the caller.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            if (projectsService.getOrNullUnsafe(newKey) != null) throw ErrorContext.iaef("Project %s already exists", newKey);
            projectsService.create(project, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN, projectFolderId);
            // The project is committed before the bundle is imported, so a failure in the import
            // or the activation leaves the new project existing without bundle content.
            t.commitV("Created project %s from bundle %s", newKey, manifest.bundleId);
        }
        // Key mismatch is allowed because the new key may differ from the bundle's. The id
        // returned is the manifest's bundle id.
        String bundleId = importBundleArchive(authCtx, newKey, archive, false, true);
        // Activation runs synchronously here, under the same project lock as the background
        // activations.
        synchronized (lockFor(newKey)) {
            new BundleActivator(authCtx, newKey, bundleId, getContentDir(newKey, bundleId)).activate();
        }
        logger.info("Created project " + newKey + " from bundle " + bundleId + " of " + manifest.projectKey);
        return newKey;
    }

    /** The design project's settings in the archive; null if absent. */
    private static SerializedProject readDesignProject(File archive) throws IOException {
        try (ZipFile zf = new ZipFile(archive)) {
            // The same entry that BundleActivator later reads as params.json from the extracted
            // content's config folder.
            ZipEntry e = zf.getEntry(CommonBundleUtils.CONFIG_PREFIX + "params.json");
            if (e == null) return null;
            try (InputStream is = zf.getInputStream(e)) {
                // The entry is read whole and decoded as UTF-8 before parsing.
                return JSON.parse(new String(is.readAllBytes(), StandardCharsets.UTF_8), SerializedProject.class);
            }
        }
    }

    /** The bundle active in the project, read in the thread's transaction; null if none was activated. */
    public SerializedProject.ActiveBundleState getActiveBundleStateOrNull(String projectKey) {
        // An unknown project and a project never activated both give null, so the result alone
        // cannot tell them apart.
        SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
        return project == null ? null : project.activeBundleState;
    }
}
