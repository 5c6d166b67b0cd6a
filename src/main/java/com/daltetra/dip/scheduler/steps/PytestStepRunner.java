/*
 * Runs pytest twice as child processes in the project's lib/python folder. The first run, with
 * --version, only checks that pytest can start. The second runs the configured paths and writes a
 * JUnit XML report into the run's folder. exec keeps the current Process in a volatile field and
 * waits on it in 100 ms slices, destroying it once abort() has set the flag from another thread.
 * Afterwards, the report's root totals are read with a regex into an extra report item, and a
 * non-zero exit code fails the step.
 */
package com.daltetra.dip.scheduler.steps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;

/**
 * Scenario step that runs the project's Python unit tests with pytest ({@code python3 -m pytest}) in
 * the project's library folder ({@code config/projects/<KEY>/lib/python}), on the paths of its
 * params ({@code tests} when none), and keeps their JUnit XML report. The step fails when a test
 * fails, when no test runs, or when pytest is not on this machine.
 */
public class PytestStepRunner implements StepRunner {
    public static class PytestStepParams implements StepParams {
        public List<String> paths = new ArrayList<>();
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public String getType() {
            return "python_unit_test";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return PytestStepParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new PytestStepRunner(step.getParamsAs(PytestStepParams.class));
        }
    };

    private final PytestStepParams params;
    /**
     * The process exec is waiting on; replaced by each exec call.
     */
    private volatile Process process;
    private volatile boolean abortRequested;

    public PytestStepRunner(PytestStepParams params) {
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone reportItem) throws Exception {
        ScenarioRun run = stepRun.getScenarioRun();
        File libDir = ApplicationConfigurator.getFile("config", "projects", run.projectKey, "lib", "python");
        if (!libDir.isDirectory()) throw new IllegalArgumentException("Project " + run.projectKey + " has no Python library folder (lib/python)");
        // The version check discards its output (no log file) and only its exit code counts; any
        // non-zero code is taken as pytest being unavailable.
        if (exec(List.of("python3", "-m", "pytest", "--version"), libDir, null) != 0) {
            throw new IllegalStateException("pytest is not available on this machine (python3 -m pytest)");
        }
        // The report file is per step, e.g. <run dir>/steps/<step id>-pytest.xml, so two pytest
        // steps of one run never write to the same file.
        File report = new File(ScenarioRunContext.getRunDir(run.projectKey, run.scenarioId, run.runId), "steps/" + stepRun.step.id + "-pytest.xml");
        // -p no:cacheprovider turns off pytest's cache plugin, so running the tests writes no
        // .pytest_cache folder into the project's library folder.
        List<String> cmd = new ArrayList<>(List.of("python3", "-m", "pytest", "-p", "no:cacheprovider", "--junitxml=" + report.getAbsolutePath()));
        // A null or empty paths list runs the single path tests, relative to libDir.
        cmd.addAll(params.paths == null || params.paths.isEmpty() ? List.of("tests") : params.paths);
        stepRun.log("Running " + String.join(" ", cmd) + " in " + libDir);
        // The test run's output and errors are appended to the step's log file.
        int rc = exec(cmd, libDir, stepRun.getLogFile());
        // Checked before any report item is made: an aborted run throws InterruptedException
        // whatever the exit code, and reports no test results.
        if (abortRequested) throw new InterruptedException("Aborted");
        ReportItem.RanPythonUnitTest item = new ReportItem.RanPythonUnitTest();
        item.withStart(reportItem.start).withEnd(System.currentTimeMillis());
        // When pytest wrote no report, tests, failures and errors keep the item's defaults.
        if (report.isFile()) {
            String xml = Files.readString(report.toPath(), StandardCharsets.UTF_8);
            item.withRunReport(xml);
            item.tests = count(xml, "tests");
            item.failures = count(xml, "failures");
            item.errors = count(xml, "errors");
        }
        // The outcome follows the exit code only, not the counts read from the report.
        item.withOutcome(rc == 0 ? ReportItem.Outcome.SUCCESS : ReportItem.Outcome.FAILED);
        // Added to the step's extra items, so it is reported beside the StepDone item passed in.
        stepRun.additionalReportItems.add(item);
        stepRun.log("pytest exited with " + rc + ": " + item.tests + " tests, " + item.failures + " failures, " + item.errors + " errors");
        // Thrown only after the report item is added, so failing tests are still reported.
        if (rc != 0) throw new IllegalStateException("Python unit tests did not pass (pytest exit code " + rc + ", " + item.failures + " failures, " + item.errors + " errors)");
    }

    /** The first value of the attribute in the report (its root's totals). */
    private static int count(String xml, String attribute) {
        // The leading \s requires whitespace before the attribute name and the value must be all
        // digits; the first match in the text is taken. For a report starting <testsuites
        // tests="12" errors="0" failures="1">, this gives 12, 0 and 1; no match gives 0.
        Matcher m = Pattern.compile("\\s" + attribute + "=\"(\\d+)\"").matcher(xml);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private int exec(List<String> cmd, File dir, File log) throws Exception {
        // Standard error is merged into standard output, so both go to the same log file or are
        // both discarded.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        if (log != null) {
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        } else {
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }
        try {
            // Stored in the field before waiting, so the wait loop below can destroy this very
            // process.
            process = pb.start();
        } catch (IOException e) {
            // Any IOException from start, such as python3 not being found, becomes this message.
            throw new IllegalStateException("pytest is not available on this machine: cannot run python3 (" + e.getMessage() + ")");
        }
        // Waiting in 100 ms slices lets the loop notice abortRequested; destroy is called again on
        // every slice until the process has ended.
        while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
            if (abortRequested) process.destroy();
        }
        // Reached only once the process has ended, so exitValue cannot throw here.
        return process.exitValue();
    }

    @Override
    public void abort() {
        abortRequested = true;
    }
}
