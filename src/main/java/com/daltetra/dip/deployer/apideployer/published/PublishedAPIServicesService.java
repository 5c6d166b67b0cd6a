/*
 * Manages the API services published on this deployer and their package versions. Publishing
 * spools an uploaded archive to a temp file. It reads the package's tag.json to get the version id
 * and metadata, then hands the file to the base class's storePackage. The temp file is removed in
 * every case. Reads run inside read transactions from transactionService and go through
 * getMandatoryUnsafe_CheckRead. Endpoint monitoring gathers deployments and their infra stages
 * inside the transaction. It then asks the deployments service, outside it, which deployed
 * versions contain the endpoint. Ids are restricted to word characters and hyphens, and versions
 * to the tag's generation id pattern. Both then form path segments of the stored files.
 */
package com.daltetra.dip.deployer.apideployer.published;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceEndpointMonitoring;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.common.published.AbstractPublishedItemsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ZipUtils;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;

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

/**
 * The services published on the API deployer of this node, and their versions (API service
 * packages): each published service is {@code config/api-deployer/published-services/<id>.json} in
 * the config store, its package archives are {@code api-deployer/published-services/<id>/<version>.zip}.
 */
@Service
public class PublishedAPIServicesService extends AbstractPublishedItemsService<AbstractAPIServiceDeployment, PublishedAPIServicesService.PublishedAPIService, AbstractAPIDeploymentInfra, PublishedAPIServicesService.PublishedAPIServicePackage> {
    private static final DKULogger logger = DKULogger.getLogger("dku.apideployer.published");

    /**
     * Injected lazily, as a proxy resolved on first use.
     */
    @Autowired @Lazy private APIServiceDeploymentsService deploymentsService;
    /**
     * Used only to look up the stage of a deployment's infra for monitoring.
     */
    @Autowired private ApiNodeInfrasDAO infrasDAO;

    public PublishedAPIServicesService() {
        // The path prefix given to the base class is the same one used by path() and
        // getPackageFile().
        super(PublishedAPIService.class, "api-deployer/published-services", "API service", "Version", "write-published-api-service");
    }

    public static class PublishedAPIService extends StoredItem<PublishedAPIServicePackage> {
    }

    /** A version of a published service: a package, by its generation id. */
    public static class PublishedAPIServicePackage implements StoredPackage {
        public String id;
        public long publishedOn;
        public String publishedBy;
        public long createdOn;
        public String designProjectKey;
        public String designNodeId;
        public String designNodeUrl;
        public String releaseNotes;

        @Override
        public String getId() {
            return id;
        }
    }

    /**
     * Path of the service's JSON document: service "churn" maps to
     * "api-deployer/published-services/churn.json".
     */
    public static String path(String publishedServiceId) {
        return "api-deployer/published-services/" + publishedServiceId + ".json";
    }

    /**
     * Service "churn" at version "v3" resolves to api-deployer/published-services/churn/v3.zip
     * under the application's file root.
     */
    public static File getPackageFile(String publishedServiceId, String version) {
        return ApplicationConfigurator.getFile("api-deployer", "published-services", publishedServiceId, version + ".zip");
    }

    /** Fails unless the caller may create published services. */
    @Override
    public void checkCreatePermission(AuthCtx authCtx) throws UnauthorizedException {
        // A null context always fails; otherwise an admin passes, as does a DSS context whose
        // permissions allow creating published API services; any other context kind fails.
        if (authCtx != null && (authCtx.isAdmin() || (authCtx instanceof DSSAuthCtx dss && dss.getPermissions().mayCreatePublishedAPIServices()))) return;
        throw new UnauthorizedException("Action forbidden, you may not create published API services", "create-published-api-service");
    }

    /**
     * Publishes the package archive read from the stream as a version of the published service (its
     * version is the package's generation id, from its tag.json), creating the service if needed;
     * checks that the caller may create it, or may write to it.
     */
    public PublishedPackageInfo publishVersionFromStream_NT_Check(String publishedServiceId, InputStream is, AuthCtx authCtx) throws IOException, UnauthorizedException {
        // Only letters, digits, underscore and hyphen are accepted, so the id has no slash or dot
        // and stays a single path segment.
        if (publishedServiceId == null || !publishedServiceId.matches("^[\\w-]+$")) {
            throw ErrorContext.iaef("Invalid published service id: %s", publishedServiceId);
        }
        File tmpDir = ApplicationConfigurator.getFile("tmp");
        // The tmp directory is created if missing before the temp file is made in it.
        Files.createDirectories(tmpDir.toPath());
        File tmp = File.createTempFile("published-api-package-", ".zip", tmpDir);
        try {
            // REPLACE_EXISTING is needed because createTempFile already created the file; without
            // it the copy would fail with FileAlreadyExistsException.
            Files.copy(is, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            LambdaServiceGenTag tag = ZipUtils.readFileContentJSON(tmp, "tag.json", LambdaServiceGenTag.class);
            // The generation id becomes a file name, so it may hold only word characters, dots and
            // hyphens and must not start with a dot: "1.2-b" passes, ".." and "a/b" fail.
            if (tag == null || tag.generationId == null || !tag.generationId.matches("^(?!\\.)[\\w.-]+$")) {
                throw ErrorContext.iae("The archive is not an API service package (no valid tag.json)");
            }

            PublishedAPIServicePackage pkg = new PublishedAPIServicePackage();
            pkg.id = tag.generationId;
            pkg.publishedOn = System.currentTimeMillis();
            pkg.publishedBy = authCtx.getAssociatedDSSUserOrIdentifier();
            pkg.createdOn = tag.createdOn;
            pkg.designProjectKey = tag.originalProjectKey;
            pkg.designNodeId = tag.createdOnNodeId;
            pkg.designNodeUrl = tag.createdOnNodeUrl;
            pkg.releaseNotes = tag.releaseNotes;

            // Hands over the spooled archive with two messages, one for a version that is already
            // published and one describing the change.
            storePackage(authCtx, publishedServiceId, pkg, pkg.publishedOn, pkg.publishedBy, tmp,
                    String.format("Version %s is already published in service %s", pkg.id, publishedServiceId),
                    String.format("Published version %s of API service %s", pkg.id, publishedServiceId));
            logger.info("Published version " + pkg.id + " of " + pkg.designProjectKey + " as API service " + publishedServiceId);

            // The returned summary repeats what was stored, without the release notes or the
            // creation time.
            PublishedPackageInfo info = new PublishedPackageInfo();
            info.publishedItemId = publishedServiceId;
            info.packageId = pkg.id;
            info.publishedOn = pkg.publishedOn;
            info.publishedBy = pkg.publishedBy;
            info.designProjectKey = pkg.designProjectKey;
            info.designNodeId = pkg.designNodeId;
            info.designNodeUrl = pkg.designNodeUrl;
            return info;
        } finally {
            // Runs whether storing succeeded or threw, so the spooled archive never outlives this
            // call.
            Files.deleteIfExists(tmp.toPath());
        }
    }

    @Override
    protected File packagesDir(String id) {
        // The per-service directory holding the version archives, the parent of getPackageFile's
        // result.
        return ApplicationConfigurator.getFile("api-deployer", "published-services", id);
    }

    @Override
    protected void checkValidId(String id) {
        // Same pattern as the check at the start of publishing.
        if (id == null || !id.matches("^[\\w-]+$")) throw ErrorContext.iaef("Invalid published service id: %s", id);
    }

    @Override
    protected APIServiceDeploymentsService deploymentsService() {
        return deploymentsService;
    }

    /** The version with its archive; null when the service has no such version. */
    public PublishedApiServicePackageInfo getPublishedPackageOrNull_Check_NT(String id, String version, AuthCtx authCtx) throws DKUSecurityException {
        // The transaction covers only the lookup; the result is built after it is closed.
        try (Transaction t = transactionService.beginRead()) {
            PublishedAPIService ps = getMandatoryUnsafe_CheckRead(id, authCtx);
            // A known service without that version gives null.
            if (ps.packages.stream().noneMatch(p -> p.id.equals(version))) return null;
        }
        PublishedApiServicePackageInfo ret = new PublishedApiServicePackageInfo();
        ret.publishedServiceId = id;
        ret.version = version;
        // The archive location is derived from id and version, not checked for existence on disk.
        ret.archive = getPackageFile(id, version);
        return ret;
    }

    /** The deployments of the service that the caller reads, and whether their versions have the endpoint. */
    public APIServiceEndpointMonitoring getServiceEndpointMonitoring_NT(String id, String endpointId, AuthCtx authCtx) throws Exception {
        APIServiceEndpointMonitoring ret = new APIServiceEndpointMonitoring();
        ret.publishedServiceId = id;
        ret.endpointId = endpointId;
        List<AbstractAPIServiceDeployment> deployments = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            // The returned service is unused; the call serves only its read check on the service.
            getMandatoryUnsafe_CheckRead(id, authCtx);
            for (AbstractAPIServiceDeployment d : deploymentsService.listUnsafe()) {
                if (id.equals(d.publishedServiceId) && deploymentsService.mayRead(d, authCtx)) deployments.add(d);
            }
            for (AbstractAPIServiceDeployment d : deployments) {
                APIServiceEndpointMonitoring.DeploymentMonitoring m = new APIServiceEndpointMonitoring.DeploymentMonitoring();
                m.deploymentId = d.id;
                m.infraId = d.infraId;
                AbstractAPIDeploymentInfra infra = infrasDAO.getOrNullUnsafe(d.infraId);
                // A deployment whose infra no longer exists gets a null stage instead of failing.
                m.stage = infra == null ? null : infra.stage;
                m.versions = d.getDeployedVersions();
                ret.deployments.add(m);
            }
        }
        for (APIServiceEndpointMonitoring.DeploymentMonitoring m : ret.deployments) {
            for (String v : m.versions) {
                // endpointDeployed turns true when any deployed version lists the endpoint id; a
                // deployment with no versions keeps it false.
                if (deploymentsService.readEndpoints(id, v).stream().anyMatch(e -> e.id.equals(endpointId))) m.endpointDeployed = true;
            }
        }
        return ret;
    }
}
