/*
 * Defines the report entries that a scenario run records and how they are read back from JSON.
 * Each subclass passes its tag to the base constructor, which stores it in type. registerJSON maps
 * the same tags to the subclasses, so the stored type picks the class to build. The base holds
 * timing and outcome with chainable setters. Subclasses add a target and ids through setters of
 * their own.
 */
package com.daltetra.dip.scheduler.reports;

import java.util.Map;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonObject;

/**
 * Something a scenario run did, with when and how it ended; stored with the step runs as JSON,
 * its kind in {@code type}.
 */
public abstract class ReportItem {
    /**
     * Used for both step and run outcomes. A run is WARNING when every step that failed had
     * ignoreFailure, and ABORTED when an abort was requested.
     */
    public enum Outcome { SUCCESS, WARNING, FAILED, ABORTED }

    /**
     * Set only by subclass constructors. It must equal that subclass's key in registerJSON for a
     * stored item to be read back as the same class.
     */
    public String type;
    public long start;
    public long end;
    public Outcome outcome;

    protected ReportItem(String type) {
        this.type = type;
    }

    /**
     * These setters return ReportItem, so a subclass's own setter must come first in a chain. new
     * MadeBundle(t).withBundleId(b).withStart(0) works. The reverse order leaves a ReportItem,
     * which has no withBundleId.
     */
    public ReportItem withStart(long start) {
        this.start = start;
        return this;
    }

    public ReportItem withEnd(long end) {
        this.end = end;
        return this;
    }

    public ReportItem withOutcome(Outcome outcome) {
        this.outcome = outcome;
        return this;
    }

    /**
     * Checked and set inside the synchronized method, so the registration happens only once even
     * when several threads call it.
     */
    private static boolean registered;

    public static synchronized void registerJSON() {
        if (registered) return;
        registered = true;
        // Each tag here mirrors a super call below, so a new subclass needs both.
        JSON.registerPolymorphic(ReportItem.class, Map.of("STEP_DONE", StepDone.class, "RAN_PYTHON_UNIT_TEST", RanPythonUnitTest.class,
                        "BUILT_DATASET", BuiltDataset.class, "MADE_BUNDLE", MadeBundle.class, "PUBLISHED_BUNDLE", PublishedBundle.class,
                        "MADE_LAMBDA_PACKAGE", MadeLambdaPackage.class, "PUBLISHED_LAMBDA_SERVICE", PublishedLambdaService.class,
                        "ACTIVATED_PUBLISHED_PACKAGE", ActivatedPublishedPackage.class),
                IllegalArgumentException::new);
    }

    /** A step of the run: its outcome, a message when it did not succeed, and what it did ({@code details}). */
    public static class StepDone extends ReportItem {
        public String message;
        /**
         * Starts as an empty object, so it is not null unless a caller sets it so.
         */
        public JsonObject details = new JsonObject();

        public StepDone() {
            super("STEP_DONE");
        }
    }

    /** Python unit tests that a step ran, with their JUnit XML report. */
    public static class RanPythonUnitTest extends ReportItem {
        public int tests;
        public int failures;
        public int errors;
        private String runReport;

        public RanPythonUnitTest() {
            super("RAN_PYTHON_UNIT_TEST");
        }

        public String getRunReport() {
            return runReport;
        }

        /**
         * Returns RanPythonUnitTest, so it can be chained before the base setters.
         */
        public RanPythonUnitTest withRunReport(String runReport) {
            this.runReport = runReport;
            return this;
        }
    }

    /** A dataset (or one of its partitions) that a job built. */
    public static class BuiltDataset extends ReportItem {
        public ReportTargetItem target;

        /**
         * The target is given at construction. Ids and other details are added afterwards with the
         * with-setters.
         */
        public BuiltDataset(ReportTargetItem target) {
            super("BUILT_DATASET");
            this.target = target;
        }
    }

    /** A bundle made of the project. */
    public static class MadeBundle extends ReportItem {
        /**
         * Has the same fields as PublishedBundle; only the type tag tells a made bundle from a
         * published one in stored JSON.
         */
        public ReportTargetItem.BundleItem target;
        public String bundleId;

        public MadeBundle(ReportTargetItem.BundleItem target) {
            super("MADE_BUNDLE");
            this.target = target;
        }

        public MadeBundle withBundleId(String bundleId) {
            this.bundleId = bundleId;
            return this;
        }
    }

    /** A bundle published to the project deployer. */
    public static class PublishedBundle extends ReportItem {
        public ReportTargetItem.BundleItem target;
        public String bundleId;

        public PublishedBundle(ReportTargetItem.BundleItem target) {
            super("PUBLISHED_BUNDLE");
            this.target = target;
        }

        public PublishedBundle withBundleId(String bundleId) {
            this.bundleId = bundleId;
            return this;
        }
    }

    /** A package made of an API service of the project. */
    public static class MadeLambdaPackage extends ReportItem {
        /**
         * Same shape as PublishedLambdaService; only the tag separates them.
         */
        public ReportTargetItem.LambdaServiceItem target;
        public String packageId;

        public MadeLambdaPackage(ReportTargetItem.LambdaServiceItem target) {
            super("MADE_LAMBDA_PACKAGE");
            this.target = target;
        }

        public MadeLambdaPackage withPackageId(String packageId) {
            this.packageId = packageId;
            return this;
        }
    }

    /** A package published to the API deployer. */
    public static class PublishedLambdaService extends ReportItem {
        public ReportTargetItem.LambdaServiceItem target;
        public String packageId;

        public PublishedLambdaService(ReportTargetItem.LambdaServiceItem target) {
            super("PUBLISHED_LAMBDA_SERVICE");
            this.target = target;
        }

        public PublishedLambdaService withPackageId(String packageId) {
            this.packageId = packageId;
            return this;
        }
    }

    /** A deployment updated to a package (bundle, version), with the warnings of the update. */
    public static class ActivatedPublishedPackage extends ReportItem {
        public ReportTargetItem.DeploymentItem target;
        public String publishedPackageId;
        public String deployerType;
        /**
         * Private with accessors, unlike the public fields beside it; it is set through
         * withWarnings and read through getWarnings.
         */
        private WarningsContext.WarningsOutput warnings;

        public ActivatedPublishedPackage(ReportTargetItem.DeploymentItem target) {
            super("ACTIVATED_PUBLISHED_PACKAGE");
            this.target = target;
        }

        public ActivatedPublishedPackage withPublishedPackageId(String publishedPackageId) {
            this.publishedPackageId = publishedPackageId;
            return this;
        }

        public ActivatedPublishedPackage withDeployerType(String deployerType) {
            this.deployerType = deployerType;
            return this;
        }

        public ActivatedPublishedPackage withWarnings(WarningsContext.WarningsOutput warnings) {
            this.warnings = warnings;
            return this;
        }

        public WarningsContext.WarningsOutput getWarnings() {
            return warnings;
        }
    }
}
