package com.daltetra.dip.scheduler.reports;

import java.util.Map;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/**
 * Something a scenario run did, with when and how it ended; stored with the step runs as JSON,
 * its kind in {@code type}.
 */
public abstract class ReportItem {
    public enum Outcome { SUCCESS, WARNING, FAILED, ABORTED }

    public String type;
    public long start;
    public long end;
    public Outcome outcome;

    protected ReportItem(String type) {
        this.type = type;
    }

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

    private static boolean registered;

    public static synchronized void registerJSON() {
        if (registered) return;
        registered = true;
        JSON.registerPolymorphic(ReportItem.class, Map.of("STEP_DONE", StepDone.class, "RAN_PYTHON_UNIT_TEST", RanPythonUnitTest.class, "BUILT_DATASET", BuiltDataset.class),
                IllegalArgumentException::new);
    }

    /** A step of the run: its outcome, a message when it did not succeed, and what it did ({@code details}). */
    public static class StepDone extends ReportItem {
        public String message;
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

        public RanPythonUnitTest withRunReport(String runReport) {
            this.runReport = runReport;
            return this;
        }
    }

    /** A dataset (or one of its partitions) that a job built. */
    public static class BuiltDataset extends ReportItem {
        public ReportTargetItem target;

        public BuiltDataset(ReportTargetItem target) {
            super("BUILT_DATASET");
            this.target = target;
        }
    }
}
