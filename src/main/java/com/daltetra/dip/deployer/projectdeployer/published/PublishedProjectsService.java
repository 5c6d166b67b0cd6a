/*
 * Keeps the project bundles published to the project deployer, on top of the generic
 * published-items service. Publishing copies the uploaded archive to a temp file and reads its
 * manifest. The manifest picks the target key and fills the bundle metadata. The file then goes to
 * storePackage, along with the messages for a duplicate bundle and for success. The temp file is
 * deleted whether or not publishing succeeds. The getters expose stored bundles and their
 * archives. The _NT details getter opens its own read transaction and checks read access on the
 * published project before it fetches the bundle.
 */
package com.daltetra.dip.deployer.projectdeployer.published;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.common.published.AbstractPublishedItemsService;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.projects.importexport.ExportedProject;
import com.daltetra.dip.projectstandards.ProjectStandardsRunReport;
import com.daltetra.dip.projectstandards.ProjectStandardsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

/**
 * The projects published on the project deployer of this node, and their bundles: each published
 * project is {@code config/project-deployer/published-projects/<KEY>.json} in the config store,
 * its bundle archives are {@code project-deployer/published-bundles/<KEY>/<bundleId>.zip}.
 */
@Service
public class PublishedProjectsService extends AbstractPublishedItemsService<AbstractProjectDeployment, PublishedProjectsService.PublishedProject, AbstractProjectDeploymentInfra, PublishedProjectsService.PublishedBundle> {
    private static final DKULogger logger = DKULogger.getLogger("dku.projectdeployer.published");

    @Autowired private ProjectStandardsService projectStandardsService;
    /**
     * Lazy, so the deployments service is resolved on first use rather than at injection;
     * deploymentsService() hands it to the parent.
     */
    @Autowired @Lazy private ProjectDeploymentsService projectDeploymentsService;

    public PublishedProjectsService() {
        // Gives the parent the stored item class and its config-store folder, plus the strings
        // "project", "Bundle" and "publish" that the parent uses.
        super(PublishedProject.class, "project-deployer/published-projects", "project", "Bundle", "publish");
    }

    /**
     * Adds nothing to StoredItem; it only fixes the package type to PublishedBundle.
     */
    public static class PublishedProject extends StoredItem<PublishedBundle> {
    }

    /** A bundle of a published project. */
    public static class PublishedBundle implements StoredPackage {
        public String id;
        /**
         * Epoch milliseconds at publish time.
         */
        public long publishedOn;
        /**
         * The publisher's associated user, or their identifier when they have no associated user.
         */
        public String publishedBy;
        /**
         * This field and the next two come from the bundle's manifest: the project, the node id
         * and the node URL the bundle was exported from.
         */
        public String designProjectKey;
        public String designNodeId;
        public String designNodeUrl;
        public String releaseNotes;
        /** The design project's last project standards report, when the bundle was made with the checks. */
        public ProjectStandardsRunReport projectStandardsRunReport;

        @Override
        public String getId() {
            return id;
        }
    }

    /** Fails unless the caller may create published projects. */
    @Override
    public void checkCreatePermission(AuthCtx authCtx) throws UnauthorizedException {
        // Admins always pass. Any other caller must be a DSSAuthCtx whose permissions allow
        // creating published projects. A null context, or any other context type, fails.
        if (authCtx != null && (authCtx.isAdmin() || (authCtx instanceof DSSAuthCtx dss && dss.getPermissions().mayCreatePublishedProjects()))) return;
        throw new UnauthorizedException("Action forbidden, you may not create published projects", "create-published-projects");
    }

    /**
     * Publishes the bundle archive read from the stream into the published project of that key (by
     * default the key of the bundle's project), creating the project if needed; checks that the caller
     * may create it, or may write to it.
     */
    public PublishedPackageInfo publishBundleFromStream_NT_Check(AuthCtx authCtx, String publishedProjectKey, InputStream is) throws IOException, UnauthorizedException {
        // The temp archive goes under the application's tmp folder, which is created first if it
        // is missing.
        File tmpDir = ApplicationConfigurator.getFile("tmp");
        Files.createDirectories(tmpDir.toPath());
        File tmp = File.createTempFile("published-bundle-", ".zip", tmpDir);
        try {
            // REPLACE_EXISTING is needed because createTempFile already made an empty file;
            // without it the copy would throw FileAlreadyExistsException.
            Files.copy(is, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            ExportedProject manifest = CommonBundleUtils.readManifest(tmp);
            // A null or blank key falls back to the manifest's project key, e.g. a bundle of
            // project SALES published with key "" is stored under SALES.
            String key = publishedProjectKey == null || publishedProjectKey.isBlank() ? manifest.projectKey : publishedProjectKey;
            // The check runs after the fallback, so a key taken from the manifest is validated
            // too. The finally block still deletes the archive when it fails.
            if (!ProjectsService.isValidProjectKey(key)) throw ErrorContext.iaef("Invalid published project key: %s", key);

            PublishedBundle bundle = new PublishedBundle();
            bundle.id = manifest.bundleId;
            // One timestamp feeds storePackage, the log and the returned info, so all three agree.
            bundle.publishedOn = System.currentTimeMillis();
            bundle.publishedBy = authCtx.getAssociatedDSSUserOrIdentifier();
            bundle.designProjectKey = manifest.projectKey;
            bundle.designNodeId = manifest.originNodeId;
            bundle.designNodeUrl = manifest.originNodeUrl;
            // Release notes are optional: a manifest with no user info leaves them null.
            bundle.releaseNotes = manifest.userInfo == null ? null : manifest.userInfo.releaseNotes;
            // Attached only when the manifest says the checks were evaluated. It is this node's
            // last report for the design project key, read at publish time, and it stays null when
            // no report can be read.
            if (manifest.projectStandardsChecksEvaluated) bundle.projectStandardsRunReport = lastStandardsReportOrNull(manifest.projectKey);

            // The two messages read as the duplicate-bundle error and the success note; the parent
            // also receives the archive file to keep.
            storePackage(authCtx, key, bundle, bundle.publishedOn, bundle.publishedBy, tmp,
                    String.format("Bundle %s is already published in project %s", bundle.id, key),
                    String.format("Published bundle %s in project %s", bundle.id, key));
            logger.info("Published bundle " + bundle.id + " of " + manifest.projectKey + " as project " + key);

            // The returned info mirrors the stored metadata and is keyed by the published project
            // key actually used, which may come from the manifest.
            PublishedPackageInfo info = new PublishedPackageInfo();
            info.publishedItemId = key;
            info.packageId = bundle.id;
            info.publishedOn = bundle.publishedOn;
            info.publishedBy = bundle.publishedBy;
            info.designProjectKey = bundle.designProjectKey;
            info.designNodeId = bundle.designNodeId;
            info.designNodeUrl = bundle.designNodeUrl;
            return info;
        } finally {
            // Runs on success and on every failure, including a bad manifest or a bad key.
            Files.deleteIfExists(tmp.toPath());
        }
    }

    /**
     * A missing or unreadable report does not block publishing: only IOException and
     * NotFoundException become null, and any other failure propagates.
     */
    private ProjectStandardsRunReport lastStandardsReportOrNull(String projectKey) {
        try {
            return projectStandardsService.getLastReport(projectKey);
        } catch (IOException | NotFoundException e) {
            return null;
        }
    }

    @Override
    protected File packagesDir(String key) {
        return ApplicationConfigurator.getFile("project-deployer", "published-bundles", key);
    }

    @Override
    protected void checkValidId(String key) {
        // Published project keys follow the same rules as project keys, the same check made at
        // publish time.
        if (!ProjectsService.isValidProjectKey(key)) throw ErrorContext.iaef("Invalid published project key: %s", key);
    }

    @Override
    protected ProjectDeploymentsService deploymentsService() {
        return projectDeploymentsService;
    }

    /**
     * No permission check is made here; it only delegates to the parent's mandatory lookup.
     */
    public PublishedBundle getBundleMandatoryUnsafe(String key, String bundleId) {
        return getPackageMandatoryUnsafe(key, bundleId);
    }

    /** The archive of a published bundle, with no permission check. */
    public File getBundleArchiveMandatory(String key, String bundleId) {
        return getPackageArchiveMandatory(key, bundleId);
    }

    public PublishedBundle getBundleDetails_NT(String key, String bundleId, AuthCtx authCtx) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            // Called only for its read check on the published project; the project it returns is
            // not used, and a failed check stops the call before the bundle is read.
            getMandatoryUnsafe_CheckRead(key, authCtx);
            return getBundleMandatoryUnsafe(key, bundleId);
        }
    }
}
