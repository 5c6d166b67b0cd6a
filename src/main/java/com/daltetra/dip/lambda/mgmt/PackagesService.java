/*
 * Manages package directories on disk under the apinode-packages area. They are laid out by
 * project key, then service id, then package id, and each is expected to hold a package.zip.
 * Listing, fetching, creating and deleting are synchronized on the service instance, and they
 * check ids before building any path. Summaries read config.json and tag.json from inside the zip.
 * publish_NT sends a package's zip to the API Deployer, either in-process or to a remote node,
 * depending on the configured mode.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.nodeclients.APIDeployerClientProxyUser;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ZipUtils;
import com.daltetra.lambda.APIServiceCodes;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PackagesService {
    @Autowired private TransactionService transactionService;
    @Autowired private LambdaServicesCRUDService crudService;
    public static final String LAMBDA_PACKAGES = "apinode-packages";

    /**
     * Returns only subdirectories, in the order File.list gives them. When the service folder is
     * missing or unreadable it returns an empty mutable list, so callers such as listSummaries can
     * still sort it.
     */
    public synchronized List<File> list(String projectKey, String serviceId) throws IOException {
        checkServiceId(serviceId);
        File packageDir = ApplicationConfigurator.getFile(LAMBDA_PACKAGES, projectKey, serviceId);
        if (!packageDir.isDirectory()) {
            logger.info("Directory does not exist: " + packageDir.getAbsolutePath());
            return Lists.newLinkedList();
        }
        String[] names = packageDir.list();
        if (names == null) {
            logger.info("Cannot list content of directory: " + packageDir.getAbsolutePath());
            return Lists.newLinkedList();
        }
        List<File> files = new ArrayList<>(names.length);
        for (String n : names) {
            File f = new File(packageDir, n);
            if (f.isDirectory()) {
                files.add(f);
            }
        }
        return files;
    }

    @Nonnull
    public List<LambdaService.LambdaServiceSummary.Package> listSummaries(String projectKey, String serviceId) throws IOException {
        List<File> generations = list(projectKey, serviceId);
        // reverse sort: latest generation first
        generations.sort(Comparator.comparing(File::lastModified)
                                .reversed());
        // A package whose summary throws is logged and skipped, so one broken folder does not hide
        // the others.
        List<LambdaService.LambdaServiceSummary.Package> acc = new ArrayList<>();
        for (File serviceGenFolder : generations) {
            try {
                LambdaService.LambdaServiceSummary.Package packageDetails = getSummary(serviceGenFolder);
                acc.add(packageDetails);
            } catch (Exception e) {
                logger.errorV("Skipping listing of package %s because it has thrown a %s: %s",
                        serviceGenFolder.getAbsolutePath(),
                        e.getClass().getSimpleName(),
                        e.getMessage());
            }
        }
        return acc;
    }

    /**
     * Throws FileNotFoundException when the path is not a directory, including when a plain file
     * has that name.
     */
    public synchronized File get(String projectKey, String serviceId, String packageId) throws Exception {
        checkServiceId(serviceId);
        checkPackageId(packageId, true);
        File dir = ApplicationConfigurator.getFile(LAMBDA_PACKAGES, projectKey, serviceId, packageId);
        if (!dir.isDirectory()) {
            throw new FileNotFoundException("Package does not exist: " + packageId);
        }
        return dir;
    }

    @Nonnull
    public LambdaService.LambdaServiceSummary.Package getSummary(String projectKey, String serviceId, String packageId) throws Exception {
        File packageFile = get(projectKey, serviceId, packageId);
        return getSummary(packageFile);
    }

    /**
     * Any failure, including an invalid id or a missing or unreadable archive, is returned as
     * null.
     */
    @Nullable
    public LambdaService.LambdaServiceSummary.Package getSummaryOrNull(String projectKey, String serviceId, String packageId) {
        try {
            return getSummary(projectKey, serviceId, packageId);
        } catch (Exception e) {
            return null;
        }
    }

    @Nonnull
    private LambdaService.LambdaServiceSummary.Package getSummary(File serviceGenFolder) throws IOException {
        File packageArchive = new File(serviceGenFolder, "package.zip");
        if (!packageArchive.exists()) {
            throw new FileNotFoundException("Package archive does not exist: " + packageArchive.getAbsolutePath());
        }
        // config.json is required, and a null read becomes FileNotFoundException. tag.json is
        // optional: a null tagInfo is logged and passed into the summary as it is.
        LambdaServiceConfig config = ZipUtils.readFileContentJSON(packageArchive, "config.json", LambdaServiceConfig.class);
        if (config == null) {
            throw new FileNotFoundException(String.format("Package '%s' doesn't contain a config.json file", packageArchive.getAbsolutePath()));
        }
        LambdaServiceGenTag tagInfo = ZipUtils.readFileContentJSON(packageArchive, "tag.json", LambdaServiceGenTag.class);
        if (tagInfo == null) {
            logger.warnV("Package '%s' doesn't contain a tag.json file", packageArchive.getAbsolutePath());
        }
        return new LambdaService.LambdaServiceSummary.Package(serviceGenFolder.getName(), serviceGenFolder.lastModified(), config, tagInfo);
    }

    /**
     * Uses the strict id check, so new packages only get names that the strict rule accepts.
     */
    public synchronized File mkdir(String projectKey, String serviceId, String packageId) throws Exception {
        checkServiceId(serviceId);
        checkPackageId(packageId, false);
        File packageDir = ApplicationConfigurator.getFile(LAMBDA_PACKAGES, projectKey, serviceId);
        if (!packageDir.isDirectory()) {
            logger.info("Creating " + packageDir.getAbsolutePath());
            DKUFileUtils.mkdirs(packageDir);
        }
        File dir = new File(packageDir, packageId);
        // An existing directory that still yields a valid summary is refused. One that does not,
        // such as a leftover folder with no package.zip, is wiped and then recreated.
        if (dir.isDirectory()) {
            LambdaService.LambdaServiceSummary.Package existingPackage = getSummaryOrNull(projectKey, serviceId, packageId);
            if (existingPackage != null) {
                throw new IllegalArgumentException("Package directory already exists " + dir.getAbsolutePath());
            } else {
                logger.infoV("Removing directory containing invalid package %s", dir.getAbsolutePath());
                DKUFileUtils.forceDelete(dir);
            }
        }
        DKUFileUtils.mkdirs(dir);
        return dir;
    }

    public synchronized void delete(String projectKey, String serviceId, String packageId) throws Exception {
        checkServiceId(serviceId);
        checkPackageId(packageId, true);
        File dir = ApplicationConfigurator.getFile(LAMBDA_PACKAGES, projectKey, serviceId, packageId);
        if (!dir.isDirectory()) {
            logger.info("Directory does not exist: " + dir.getAbsolutePath());
        }
        DKUFileUtils.forceDelete(dir);
    }

    /**
     * Service ids allow only word characters and dash. For example, 'svc_1-a' passes and 'svc.1'
     * fails.
     */
    private static void checkServiceId(String id) {
        if (id == null || id.length() == 0) {
            throw new CodedRuntimeException(APIServiceCodes.ERR_API_SERVICE_INVALID_ID, "It cannot be null or empty.");
        }
        if (!id.matches("^[\\w-]+$")) {
            throw new CodedRuntimeException(APIServiceCodes.ERR_API_SERVICE_INVALID_ID,
                "Service ID cannot contains unauthorized characters. Only letters, digits, dash (-) and underscore (_) characters are allowed.");
        }
    }

    /**
     * Lenient mode, used to read, delete and publish, only forbids forward slashes and the ids "."
     * and "..", so it accepts ids that creation would refuse, such as "1.0 beta". Strict mode allows letters, digits,
     * underscore, dot and dash, with no leading dot. So "v1.2-rc" passes, while ".hidden" and ".."
     * fail.
     */
    private static void checkPackageId(String id, boolean lenient) {
        if (id == null || id.length() == 0) {
            throw new CodedRuntimeException(APIServiceCodes.ERR_API_SERVICE_PACKAGE_INVALID_ID, "It cannot be null or empty.");
        }
        if (lenient) {
            if (id.contains("/") || id.equals(".") || id.equals("..")) {
                throw new CodedRuntimeException(APIServiceCodes.ERR_API_SERVICE_PACKAGE_INVALID_ID, "It cannot contains unauthorized characters such as slashes (/).");
            }
        } else {
            if (!id.matches("^(?!\\.)[\\w\\.-]+$")) {
                throw new CodedRuntimeException(APIServiceCodes.ERR_API_SERVICE_PACKAGE_INVALID_ID,
                        "Version ID cannot contains unauthorized characters: only letters, digits, dots (.), dash (-) and underscore (_) characters are allowed. It also cannot start with a dot (.) character.");
            }
        }
    }

    /**
     * Checks the deployer settings before loading the service. The service is read in its own
     * short read transaction, so the caller needs no transaction. A null or blank
     * publishedServiceId falls back to serviceId; for example, null with serviceId 'churn'
     * publishes as 'churn'.
     */
    public void publish_NT(AuthCtx user, String projectKey, String serviceId, String packageId, @Nullable String publishedServiceId) throws IOException, UnauthorizedException {
        checkServiceId(serviceId);
        checkPackageId(packageId, true);
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator
                .getGeneralSettingsUnsafeAutoTXN();
        gs.deployerClientSettings.check();
        LambdaService lambdaService;
        try (var t = transactionService.beginRead()) {
            lambdaService = crudService.getOrNull(projectKey, serviceId);
        }
        if (lambdaService == null) {
            throw ErrorContext.iaef("Service not found: %s.%s", projectKey, serviceId);
        }
        String pSvcId = (StringUtils.isNotBlank(publishedServiceId) ? publishedServiceId : serviceId);
        // The zip path is built without checking that the file exists. In LOCAL mode, a missing
        // file makes the FileInputStream constructor throw FileNotFoundException.
        File pckFile = ApplicationConfigurator.getFile(LAMBDA_PACKAGES, projectKey, serviceId, packageId, "package.zip");

        var ref = gs.deployerClientSettings.getRef();
        switch (ref.mode) {
        case DISABLED:
            throw ErrorContext.iae("API Deployer support is disabled");
        case LOCAL:
            // try-with-resources closes the stream once the in-process publish returns or throws.
            try (InputStream is = new FileInputStream(pckFile)) {
                SpringUtils.<PublishedAPIServicesService>getBean(PublishedAPIServicesService.class)
                        .publishVersionFromStream_NT_Check(pSvcId, is, user);
            }
            break;
        case REMOTE:
            // The remote call also sends packageId, which the local call does not take.
            try (APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, user)) {
                client.publishVersion(pSvcId, packageId, pckFile);
            }
            break;
        default:
            // Reached only for a mode other than DISABLED, LOCAL or REMOTE.
            throw ErrorContext.iaef("Invalid mode for API Deployer: %s", ref.mode);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.packages");

}
