/*
 * Manages the bundles a project makes on this node; each bundle is a folder holding a JSON state
 * file and, once built, its archive. Starting an export validates the id and writes a BUILDING
 * state under the project's lock. It then hands the archive build to a background future, which
 * writes to a temporary file, renames it into place and records BUILT or FAILED. Details, download
 * and publishing require that state; deletion refuses bundles still BUILDING, and publishing
 * records on the state where the archive went. Every state write is done while synchronized on the
 * object lockFor returns for the project.
 */
package com.daltetra.dip.projects.importexport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipFile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.reflect.TypeToken;

/**
 * Bundles made on this (design) node: {@code prepared_bundles/<KEY>/<bundleId>/} holds the state
 * file {@code bundle.json} and the archive {@code dss-bundle-<KEY>-<bundleId>.zip}.
 */
@Service
public class DesignBundlesService extends AbstractBundleService {
    private static final DKULogger logger = DKULogger.getLogger("dku.bundles.design");

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private FutureService futureService;
    @Autowired private PublishedProjectsService publishedProjectsService;

    public static class ExportedBundlesList {
        public List<CommonBundleUtils.ExportedBundleSummary> bundles = new ArrayList<>();
    }

    @Override
    protected String getRootFolderName() {
        return "prepared_bundles";
    }

    @Override
    protected String getStateFileName() {
        return "bundle.json";
    }

    /**
     * For project "P" and bundle "v1" the archive is dss-bundle-P-v1.zip inside that bundle's
     * folder.
     */
    private File getArchiveFile(String projectKey, String bundleId) {
        return new File(getBundleDir(projectKey, bundleId), String.format("dss-bundle-%s-%s.zip", projectKey, bundleId));
    }

    private void checkProjectExists(String projectKey) {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            // The result is dropped; only the lookup itself matters here.
            projectsService.getMandatoryUnsafe(projectKey);
        }
    }

    /** The bundles of the project, oldest first. */
    public ExportedBundlesList listAvailable(String projectKey) throws IOException {
        checkProjectExists(projectKey);
        ExportedBundlesList ret = new ExportedBundlesList();
        // File.listFiles returns null when the folder does not exist, which happens for a project
        // that has never made a bundle.
        File[] dirs = getProjectBundlesDir(projectKey).listFiles(File::isDirectory);
        if (dirs == null) return ret;
        for (File dir : dirs) {
            // Folders with no readable state are left out of the list.
            CommonBundleUtils.ExportedBundleSummary s = readStateOrNull(dir, CommonBundleUtils.ExportedBundleSummary.class);
            if (s != null) ret.bundles.add(s);
        }
        // A summary without a manifest sorts as if exported at 0, so it comes first.
        ret.bundles.sort(Comparator.comparingLong(s -> s.exportManifest == null ? 0 : s.exportManifest.exportedOn));
        return ret;
    }

    public CommonBundleUtils.BundleDetails getBundleDetails(String projectKey, String bundleId) throws IOException {
        CommonBundleUtils.BundleDetails details = readStateMandatory(projectKey, bundleId, CommonBundleUtils.BundleDetails.class);
        File archive = getArchiveFile(projectKey, bundleId);
        // Size and file list are filled only for a BUILT bundle whose archive exists, so BUILDING
        // and FAILED bundles return their state alone.
        if (details.state == CommonBundleUtils.BundleState.BUILT && archive.isFile()) {
            details.archiveSize = archive.length();
            try (ZipFile zf = new ZipFile(archive)) {
                // Directory entries are dropped and the prefix is cut, so
                // "project_config/recipes/a.json" lists as "recipes/a.json".
                zf.stream().map(e -> e.getName()).filter(n -> n.startsWith(CommonBundleUtils.CONFIG_PREFIX) && !n.endsWith("/"))
                        .map(n -> n.substring(CommonBundleUtils.CONFIG_PREFIX.length())).sorted().forEach(details.configFiles::add);
            }
        }
        return details;
    }

    /**
     * Starts making the bundle of the project's committed configuration; the bundle is listed at once,
     * BUILDING until the task ends, then BUILT or FAILED.
     */
    public FutureResponse<ProjectBundleExporter.BundleExportReport> startExportBundle_NT(String projectKey, String bundleId, String installId,
            String nodeId, String nodeUrl, ExportedProject.ExportUserInfo userInfo, boolean evaluateProjectStandardsChecks, AuthCtx authCtx) throws IOException, InterruptedException {
        // The id is checked before it is used to build any path on disk.
        CommonBundleUtils.checkBundleId(bundleId);
        ExportedProject manifest = new ExportedProject();
        // The project is looked up, and its name read, before any bundle folder is created.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            manifest.projectName = project.name;
        }
        manifest.bundleId = bundleId;
        manifest.projectKey = projectKey;
        manifest.exportedOn = System.currentTimeMillis();
        // Without an auth context, exportedBy stays null in the manifest.
        manifest.exportedBy = authCtx == null ? null : authCtx.getAssociatedDSSUserOrIdentifier();
        manifest.originInstallId = installId;
        manifest.originNodeId = nodeId;
        manifest.originNodeUrl = nodeUrl;
        manifest.userInfo = userInfo;
        manifest.projectStandardsChecksEvaluated = evaluateProjectStandardsChecks;

        File dir = getBundleDir(projectKey, bundleId);
        CommonBundleUtils.ExportedBundleSummary state = new CommonBundleUtils.ExportedBundleSummary();
        state.bundleId = bundleId;
        state.exportManifest = manifest;
        state.state = CommonBundleUtils.BundleState.BUILDING;
        // The existence test and the first write share one lock, so when two exports start with
        // the same id only one passes and the other gets "already exists".
        synchronized (lockFor(projectKey)) {
            if (dir.exists()) throw ErrorContext.iaef("Bundle %s already exists in project %s", bundleId, projectKey);
            writeState(dir, state);
        }
        File archive = getArchiveFile(projectKey, bundleId);
        // This is the project's config folder, which ProjectBundleExporter opens as a git
        // repository.
        File projectRepository = ApplicationConfigurator.getFile("config", "projects", projectKey);

        // The state object and manifest built above are captured and then changed by this thread
        // once the caller has returned.
        SimpleFutureThread<ProjectBundleExporter.BundleExportReport> thread = new SimpleFutureThread<>(authCtx) {
            @Override
            protected ProjectBundleExporter.BundleExportReport compute() throws Exception {
                // For "dss-bundle-P-v1.zip" the build writes ".dss-bundle-P-v1.zip.partial" first,
                // so the archive name only appears once the archive is complete.
                File partial = new File(dir, "." + archive.getName() + ".partial");
                try {
                    ProjectBundleExporter.BundleExportReport report = new ProjectBundleExporter(manifest, projectRepository).export(partial);
                    // renameTo reports failure by returning false, so it is turned into an
                    // exception here and lands in the FAILED branch.
                    if (!partial.renameTo(archive)) throw new IOException("Cannot move the archive to " + archive);
                    // The size is read again from the renamed file, the one that will be served.
                    report.archiveSize = archive.length();
                    state.state = CommonBundleUtils.BundleState.BUILT;
                    synchronized (lockFor(projectKey)) {
                        // The state is written only while the bundle folder still exists, so a
                        // folder removed in the meantime gets no new state written into it.
                        if (dir.exists()) writeState(dir, state);
                    }
                    return report;
                } catch (Exception e) {
                    logger.warn("Export of bundle " + bundleId + " of project " + projectKey + " failed", e);
                    partial.delete();
                    state.state = CommonBundleUtils.BundleState.FAILED;
                    // String.valueOf turns a missing message into the text "null" rather than
                    // leaving error null.
                    state.error = String.valueOf(e.getMessage());
                    synchronized (lockFor(projectKey)) {
                        if (dir.exists()) writeState(dir, state);
                    }
                    throw e;
                }
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload p = FuturePayload.newSimple("export-bundle", "Export bundle " + bundleId);
                // The target ties the future to both the project and the bundle.
                p.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, bundleId, bundleId, "BUNDLE"));
                return p;
            }
        };
        return futureService.runFuture(thread, 0, new TypeToken<FutureResponse<ProjectBundleExporter.BundleExportReport>>() {});
    }

    public void deleteBundle(String projectKey, String bundleId) throws IOException {
        synchronized (lockFor(projectKey)) {
            CommonBundleUtils.ExportedBundleSummary s = readStateMandatory(projectKey, bundleId, CommonBundleUtils.ExportedBundleSummary.class);
            // A bundle still BUILDING is refused, because its task will still write the archive
            // and the state into this folder.
            if (s.state == CommonBundleUtils.BundleState.BUILDING) throw ErrorContext.iaef("Bundle %s is still being made", bundleId);
            CommonBundleUtils.deleteRecursively(getBundleDir(projectKey, bundleId));
        }
        logger.info("Deleted bundle " + bundleId + " of project " + projectKey);
    }

    /** The archive of a bundle made successfully. */
    public File getBundleArchive(String projectKey, String bundleId) throws IOException {
        CommonBundleUtils.ExportedBundleSummary s = readStateMandatory(projectKey, bundleId, CommonBundleUtils.ExportedBundleSummary.class);
        File archive = getArchiveFile(projectKey, bundleId);
        // A FAILED or BUILDING bundle, or a BUILT one whose archive file is gone, answers not
        // found, with the state in the message.
        if (s.state != CommonBundleUtils.BundleState.BUILT || !archive.isFile()) {
            throw new NotFoundException("Bundle " + bundleId + " of project " + projectKey + " has no archive (" + s.state + ")");
        }
        return archive;
    }

    /**
     * Publishes the bundle's archive to the project deployer of this node, as a version of the
     * published project (by default the one of the same key as the design project), and records it
     * on the bundle.
     */
    public PublishedPackageInfo publishBundle(String projectKey, String publishedProjectKey, String bundleId, AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Only a BUILT bundle with its archive on disk gets past this call.
        File archive = getBundleArchive(projectKey, bundleId);
        PublishedPackageInfo info;
        try (InputStream is = new FileInputStream(archive)) {
            // The archive stream is closed as soon as publishing returns or throws.
            info = publishedProjectsService.publishBundleFromStream_NT_Check(authCtx, publishedProjectKey, is);
        }
        // The state is recorded only after a successful publish, so a failed publish leaves no
        // trace on the bundle.
        writePublishedBundleState(info, projectKey, publishedProjectKey, bundleId, authCtx);
        return info;
    }

    /** Records on the bundle where it was published. */
    public void writePublishedBundleState(PublishedPackageInfo info, String projectKey, String publishedProjectKey, String bundleId,
                                          AuthCtx authCtx) throws IOException {
        synchronized (lockFor(projectKey)) {
            File dir = getBundleDir(projectKey, bundleId);
            CommonBundleUtils.ExportedBundleSummary s = readStateOrNull(dir, CommonBundleUtils.ExportedBundleSummary.class);
            // If the bundle was deleted meanwhile, nothing is recorded and no error is raised.
            if (s != null) {
                s.publishedBundleState = new CommonBundleUtils.PublishedBundleState();
                // The key stored is the one the deployer reports in info, not the
                // publishedProjectKey argument.
                s.publishedBundleState.publishedProjectKey = info.publishedItemId;
                s.publishedBundleState.publishedOn = info.publishedOn;
                s.publishedBundleState.publishedBy = info.publishedBy;
                writeState(dir, s);
            }
        }
    }
}
