package com.daltetra.dip.deployer.projectdeployer.published;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.common.datamodel.config.DeployerPermissionItem;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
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
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

/**
 * The projects published on the project deployer of this node, and their bundles: each published
 * project is {@code config/project-deployer/published-projects/<KEY>.json} in the config store,
 * its bundle archives are {@code project-deployer/published-bundles/<KEY>/<bundleId>.zip}.
 */
@Service
public class PublishedProjectsService extends AbstractPublishedItemsService<AbstractProjectDeployment, PublishedProjectsService.PublishedProject, AbstractProjectDeploymentInfra> {
    private static final DKULogger logger = DKULogger.getLogger("dku.projectdeployer.published");

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectStandardsService projectStandardsService;
    @Autowired @Lazy private ProjectDeploymentsService projectDeploymentsService;

    public static class PublishedProject extends AbstractPublishedItemBasicInfo {
        public String id;
        public String owner;
        public long createdOn;
        public String createdBy;
        public List<PublishedBundle> packages = new ArrayList<>();
        public String description;
        public List<String> tags = new ArrayList<>();
        public List<DeployerPermissionItem> permissions = new ArrayList<>();

        @Override
        public String getId() {
            return id;
        }
    }

    /** A bundle of a published project. */
    public static class PublishedBundle {
        public String id;
        public long publishedOn;
        public String publishedBy;
        public String designProjectKey;
        public String designNodeId;
        public String designNodeUrl;
        public String releaseNotes;
        /** The design project's last project standards report, when the bundle was made with the checks. */
        public ProjectStandardsRunReport projectStandardsRunReport;
    }

    static String path(String publishedProjectKey) {
        return "project-deployer/published-projects/" + publishedProjectKey + ".json";
    }

    /** Fails unless the caller may create published projects. */
    public void checkCreatePermission(AuthCtx authCtx) throws UnauthorizedException {
        if (authCtx != null && (authCtx.isAdmin() || (authCtx instanceof DSSAuthCtx dss && dss.getPermissions().mayCreatePublishedProjects()))) return;
        throw new UnauthorizedException("Action forbidden, you may not create published projects", "create-published-projects");
    }

    private void checkWritePermission(AuthCtx authCtx, PublishedProject pp) throws UnauthorizedException {
        if (authCtx != null && mayWrite(toItem(pp), authCtx)) return;
        throw new UnauthorizedException("Action forbidden, you may not publish to published project " + pp.id, "publish");
    }

    /**
     * Publishes the bundle archive read from the stream into the published project of that key (by
     * default the key of the bundle's project), creating the project if needed; checks that the caller
     * may create it, or may write to it.
     */
    public PublishedPackageInfo publishBundleFromStream_NT_Check(AuthCtx authCtx, String publishedProjectKey, InputStream is) throws IOException, UnauthorizedException {
        File tmpDir = ApplicationConfigurator.getFile("tmp");
        Files.createDirectories(tmpDir.toPath());
        File tmp = File.createTempFile("published-bundle-", ".zip", tmpDir);
        try {
            Files.copy(is, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            ExportedProject manifest = CommonBundleUtils.readManifest(tmp);
            String key = publishedProjectKey == null || publishedProjectKey.isBlank() ? manifest.projectKey : publishedProjectKey;
            if (!ProjectsService.isValidProjectKey(key)) throw ErrorContext.iaef("Invalid published project key: %s", key);

            PublishedBundle bundle = new PublishedBundle();
            bundle.id = manifest.bundleId;
            bundle.publishedOn = System.currentTimeMillis();
            bundle.publishedBy = authCtx.getAssociatedDSSUserOrIdentifier();
            bundle.designProjectKey = manifest.projectKey;
            bundle.designNodeId = manifest.originNodeId;
            bundle.designNodeUrl = manifest.originNodeUrl;
            bundle.releaseNotes = manifest.userInfo == null ? null : manifest.userInfo.releaseNotes;
            if (manifest.projectStandardsChecksEvaluated) bundle.projectStandardsRunReport = lastStandardsReportOrNull(manifest.projectKey);

            File archive = ApplicationConfigurator.getFile("project-deployer", "published-bundles", key, bundle.id + ".zip");
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                PublishedProject pp = t.readObjectUnsafe(path(key), PublishedProject.class);
                if (pp == null) {
                    checkCreatePermission(authCtx);
                    pp = new PublishedProject();
                    pp.id = key;
                    pp.owner = authCtx.getAssociatedDSSUser();
                    pp.createdOn = bundle.publishedOn;
                    pp.createdBy = bundle.publishedBy;
                } else {
                    checkWritePermission(authCtx, pp);
                }
                if (pp.packages.stream().anyMatch(b -> b.id.equals(bundle.id))) {
                    throw ErrorContext.iaef("Bundle %s is already published in project %s", bundle.id, key);
                }
                pp.packages.add(bundle);
                t.writeObject(path(key), pp);
                Files.createDirectories(archive.getParentFile().toPath());
                Files.move(tmp.toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
                try {
                    t.commitV("Published bundle %s in project %s", bundle.id, key);
                } catch (RuntimeException e) {
                    Files.deleteIfExists(archive.toPath());
                    throw e;
                }
            }
            logger.info("Published bundle " + bundle.id + " of " + manifest.projectKey + " as project " + key);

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
            Files.deleteIfExists(tmp.toPath());
        }
    }

    private ProjectStandardsRunReport lastStandardsReportOrNull(String projectKey) {
        try {
            return projectStandardsService.getLastReport(projectKey);
        } catch (IOException | NotFoundException e) {
            return null;
        }
    }

    private PublishedProject getOrNullUnsafe(String key) {
        return key == null || key.contains("/") ? null : TransactionContext.retrieve().readObjectUnsafe(path(key), PublishedProject.class);
    }

    private PublishedProject getMandatoryUnsafe(String key) {
        PublishedProject pp = getOrNullUnsafe(key);
        if (pp == null) throw new NotFoundException("Published project " + key + " does not exist");
        return pp;
    }

    private static PublishedItem toItem(PublishedProject pp) {
        PublishedItem item = new PublishedItem();
        item.id = pp.id;
        item.owner = pp.owner;
        item.description = pp.description;
        item.tags = pp.tags;
        item.permissions = pp.permissions;
        return item;
    }

    private PublishedProject getMandatoryUnsafe_CheckRead(String key, AuthCtx authCtx) throws DKUSecurityException {
        PublishedProject pp = getMandatoryUnsafe(key);
        if (!mayRead(toItem(pp), authCtx)) throw new DKUSecurityException("Action forbidden, you may not read published project " + key);
        return pp;
    }

    @Override
    public PublishedItem getPublishedItemSettingsOrNullUnsafe(String publishedItemId) {
        PublishedProject pp = getOrNullUnsafe(publishedItemId);
        return pp == null ? null : toItem(pp);
    }

    @Override
    public List<PublishedProject> listLightStatusUnsafe_NT_Check(AuthCtx authCtx) {
        List<PublishedProject> ret = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            for (String key : t.listJsonNames("project-deployer/published-projects")) {
                PublishedProject pp = getOrNullUnsafe(key);
                if (pp != null && mayRead(toItem(pp), authCtx)) ret.add(pp);
            }
        }
        return ret;
    }

    @Override
    public PublishedProject getPublishedItemLightStatusUnsafe_NT_Check(String key, AuthCtx authCtx) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            return getMandatoryUnsafe_CheckRead(key, authCtx);
        }
    }

    /** Creates an empty published project, in the thread's write transaction. */
    @Override
    public void createPublishedItem_Check(String key, String name, AuthCtx authCtx) throws DKUSecurityException {
        checkCreatePermission(authCtx);
        if (!ProjectsService.isValidProjectKey(key)) throw ErrorContext.iaef("Invalid published project key: %s", key);
        if (getOrNullUnsafe(key) != null) throw ErrorContext.iaef("Published project %s already exists", key);
        PublishedProject pp = new PublishedProject();
        pp.id = key;
        pp.owner = authCtx.getAssociatedDSSUser();
        pp.createdOn = System.currentTimeMillis();
        pp.createdBy = authCtx.getAssociatedDSSUserOrIdentifier();
        TransactionContext.retrieveWrite().writeObject(path(key), pp);
    }

    /** Saves the description, tags, permissions and owner, in the thread's write transaction. */
    @Override
    public void savePublishedItem_Check(PublishedItem item, AuthCtx authCtx) throws DKUSecurityException {
        PublishedProject pp = getMandatoryUnsafe(item.id);
        if (!mayAdmin(toItem(pp), authCtx)) throw new DKUSecurityException("Action forbidden, you may not administer published project " + item.id);
        pp.description = item.description;
        pp.tags = item.tags == null ? new ArrayList<>() : item.tags;
        pp.permissions = item.permissions == null ? new ArrayList<>() : item.permissions;
        if (item.owner != null) pp.owner = item.owner;
        TransactionContext.retrieveWrite().writeObject(path(item.id), pp);
    }

    /** Deletes the published project and its bundle archives; fails while deployments use it. */
    @Override
    public void deletePublishedItem_NT_Check(String key, AuthCtx authCtx) throws IOException, DKUSecurityException {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            PublishedProject pp = getMandatoryUnsafe(key);
            if (!mayAdmin(toItem(pp), authCtx)) throw new DKUSecurityException("Action forbidden, you may not administer published project " + key);
            for (AbstractProjectDeployment d : projectDeploymentsService.listUnsafe()) {
                if (key.equals(d.publishedProjectKey)) throw ErrorContext.iaef("Published project %s is deployed by %s", key, d.id);
            }
            t.delete(path(key));
            t.commitV("Deleted published project %s", key);
        }
        CommonBundleUtils.deleteRecursively(ApplicationConfigurator.getFile("project-deployer", "published-bundles", key));
    }

    public PublishedBundle getBundleMandatoryUnsafe(String key, String bundleId) {
        return getMandatoryUnsafe(key).packages.stream().filter(b -> b.id.equals(bundleId)).findFirst()
                .orElseThrow(() -> new NotFoundException("Bundle " + bundleId + " of published project " + key + " does not exist"));
    }

    /** The archive of a published bundle, with no permission check. */
    public File getBundleArchiveMandatory(String key, String bundleId) {
        File f = ApplicationConfigurator.getFile("project-deployer", "published-bundles", key, bundleId + ".zip");
        if (!f.isFile()) throw new NotFoundException("Bundle " + bundleId + " of published project " + key + " has no archive");
        return f;
    }

    @Override
    public File getPublishedPackageFileMandatory_Check(String key, String bundleId, AuthCtx authCtx) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            getMandatoryUnsafe_CheckRead(key, authCtx);
            getBundleMandatoryUnsafe(key, bundleId);
        }
        return getBundleArchiveMandatory(key, bundleId);
    }

    public PublishedBundle getBundleDetails_NT(String key, String bundleId, AuthCtx authCtx) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            getMandatoryUnsafe_CheckRead(key, authCtx);
            return getBundleMandatoryUnsafe(key, bundleId);
        }
    }

    /** Deletes a bundle of the published project; fails while a deployment deploys it. */
    @Override
    public void deletePackage_NT_Check(String key, String bundleId, AuthCtx authCtx) throws IOException, DKUSecurityException {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            PublishedProject pp = getMandatoryUnsafe(key);
            checkWritePermission(authCtx, pp);
            getBundleMandatoryUnsafe(key, bundleId);
            for (AbstractProjectDeployment d : projectDeploymentsService.listUnsafe()) {
                if (key.equals(d.publishedProjectKey) && bundleId.equals(d.bundleId)) {
                    throw ErrorContext.iaef("Bundle %s is deployed by %s", bundleId, d.id);
                }
            }
            pp.packages.removeIf(b -> b.id.equals(bundleId));
            t.writeObject(path(key), pp);
            t.commitV("Deleted bundle %s of published project %s", bundleId, key);
        }
        Files.deleteIfExists(ApplicationConfigurator.getFile("project-deployer", "published-bundles", key, bundleId + ".zip").toPath());
    }
}
