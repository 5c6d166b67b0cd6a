/*
 * Builds a preloading report for a bundle whose content sits in contentDir, laid out as in the
 * archive. It counts the files under the config folder there, runs the BundleActivator check on
 * the same folder and copies that check's messages into the report. The bundle is marked preloaded
 * only when none of those messages is fatal. All of this runs under a named progress state of the
 * current future.
 */
package com.daltetra.dip.projects.importexport;

import java.io.File;
import java.io.IOException;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.security.AuthCtx;

/**
 * Prepares an imported bundle before its activation: reads all its files and runs the activation
 * check, so that activating it later does not fail on its contents.
 */
public class BundlePreloader {
    public static class BundlePreloadingReport {
        public String projectKey;
        public String bundleId;
        public int checkedFiles;
        /** Whether nothing prevents the activation. */
        public boolean preloaded;
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }

    private final AuthCtx authCtx;
    private final String projectKey;
    private final String bundleId;
    private final File contentDir;

    public BundlePreloader(AuthCtx authCtx, String projectKey, String bundleId, File contentDir) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.bundleId = bundleId;
        this.contentDir = contentDir;
    }

    public BundlePreloadingReport preload() throws IOException {
        BundlePreloadingReport report = new BundlePreloadingReport();
        report.projectKey = projectKey;
        report.bundleId = bundleId;
        // The progress state is popped when the try block ends, including when the count or the
        // check throws.
        try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Preloading bundle " + bundleId)) {
            // A missing config folder gives zero, because listFiles returns an empty list for
            // anything that is not a directory.
            report.checkedFiles = CommonBundleUtils.listFiles(new File(contentDir, CommonBundleUtils.CONFIG_PREFIX)).size();
            BundleActivator.BundleActivationCheckResult check = new BundleActivator(authCtx, projectKey, bundleId, contentDir).check();
            report.messages = check.messages;
            // A single fatal message is enough to leave preloaded false, while warnings alone
            // still count as preloaded.
            report.preloaded = !check.messages.anyFatal();
        }
        return report;
    }
}
