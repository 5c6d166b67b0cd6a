/*
 * startUploadAndInstall wraps install in a background future that runs with the given auth
 * context. install unpacks the archive next to it and checks the descriptor, version and project
 * export. It then replaces the app's folder with the unpacked one. The upload folder is closed
 * through the future's postRunCleanup. install is synchronized on this service object, so two
 * installs never run at the same time.
 */
package com.daltetra.dip.businessapps;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.businessapps.model.BusinessAppDescriptor;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.projects.importexport.ProjectImporter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.ProjectImportExportController;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.reflect.TypeToken;

/**
 * Installs business apps from their archive: a zip of a project export with the app's descriptor
 * {@code business-app.json} at its root. Installing a version replaces the one installed.
 */
@Service
public class BusinessAppStoreService {
    private static final DKULogger logger = DKULogger.getLogger("dku.businessapps.store");

    @Autowired private BusinessAppsDAO businessAppsDAO;
    @Autowired private FutureService futureService;

    public static class InstallationResult {
        public boolean success;
        public String businessAppId;
        public String version;
        /** The version it replaced; null for a first install. */
        public String previousVersion;
    }

    /** Where an uploaded archive is put in its temporary folder. */
    public static File getBusinessAppArchive(File tmpDir) {
        return new File(tmpDir, "business-app.zip");
    }

    /** Installs the archive uploaded in the folder in the background, then removes the folder. */
    public FutureResponse<InstallationResult> startUploadAndInstall(AutoDelete tmpDir, AuthCtx authCtx) throws Exception {
        SimpleFutureThread<InstallationResult> thread = new SimpleFutureThread<>(authCtx, "business-app-install") {
            @Override
            protected InstallationResult compute() throws Exception {
                return install(tmpDir);
            }

            @Override
            public void postRunCleanup() {
                // The future outlives the call that started it, so the folder is closed in the
                // thread's cleanup rather than by the caller.
                tmpDir.close();
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("business-app-install", "Installing a business app");
            }
        };
        return futureService.runFuture(thread, 100, new TypeToken<>() {});
    }

    private synchronized InstallationResult install(File tmpDir) throws Exception {
        // Unpacks inside the temporary folder, so a rejected archive leaves the installed app
        // untouched and its leftovers go away with that folder.
        File unpacked = new File(tmpDir, "unpacked");
        try (InputStream in = Files.newInputStream(getBusinessAppArchive(tmpDir).toPath())) {
            ProjectImportExportController.unzipTo(unpacked, in);
        }
        File descFile = new File(unpacked, BusinessAppsDAO.DESCRIPTOR);
        // All checks run before anything installed is touched. A missing descriptor, a blank
        // version or no project export each throw IllegalArgumentException.
        if (!descFile.isFile()) throw new IllegalArgumentException("The archive has no " + BusinessAppsDAO.DESCRIPTOR);
        BusinessAppDescriptor desc = JSON.parseFile(descFile, BusinessAppDescriptor.class);
        if (StringUtils.isBlank(desc.version)) throw new IllegalArgumentException("The business app descriptor has no version");
        if (!ProjectImporter.isProjectExport(unpacked)) throw new IllegalArgumentException("The archive holds no project export");
        // getAppFolder throws for a null id, one with characters other than letters, digits, _, .
        // and -, or one starting with a dot.
        File target = BusinessAppsDAO.getAppFolder(desc.id);

        InstallationResult ret = new InstallationResult();
        ret.businessAppId = desc.id;
        ret.version = desc.version;
        // Reads the current version before the delete, for the result; a first install finds
        // nothing and reports null.
        BusinessApp previous = businessAppsDAO.getOrNull(desc.id, BusinessAppsDAO.ReadOption.READ_DESCRIPTOR);
        ret.previousVersion = previous == null ? null : previous.desc.version;
        // commons-io moveDirectory fails when the destination exists, hence the delete first;
        // every file of the old version is replaced by the archive's content.
        FileUtils.deleteDirectory(target);
        FileUtils.moveDirectory(unpacked, target);
        logger.info("Installed business app " + desc.id + " " + desc.version + (ret.previousVersion == null ? "" : " over " + ret.previousVersion));
        ret.success = true;
        return ret;
    }
}
