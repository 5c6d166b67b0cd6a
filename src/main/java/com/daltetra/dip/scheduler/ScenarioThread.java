/*
 * Runs one scenario run in the background. execute walks the step list; runStep builds and runs
 * each step's runner and saves its StepRun before and after. execute then sets the run's outcome,
 * end time and message and saves the run. abort may be called from another thread: it sets the
 * shared aborted flag and aborts the runner held in currentRunner, which runStep sets while a step
 * runs and clears afterwards. Both the run log and each step's log get a start line and an end
 * line.
 */
package com.daltetra.dip.scheduler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.steps.StepRegistry;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.scheduler.steps.StepRunner;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.utils.DKULogger;

/**
 * The background task of a scenario run. The futures listing tells these apart from other tasks.
 * Runs the steps of the scenario in order, as the run's user; a failing step stops the run (FAILED)
 * unless it says to ignore its failure (the run then ends with WARNING); an abort stops the running
 * step (ABORTED). The run and its step runs are stored in the jobs database as they go.
 */
public class ScenarioThread extends FutureThread<Object> {
    static DKULogger logger = DKULogger.getLogger("dku.scenarios");

    private ScenarioRun scenarioRun;
    /**
     * Volatile because abort runs on a different thread from execute; nothing here ever clears it
     * once it is set.
     */
    private volatile boolean aborted;
    private volatile StepRunner currentRunner;

    protected ScenarioThread(AuthCtx authCtx) {
        super(authCtx);
    }

    public ScenarioThread(ScenarioRun scenarioRun) {
        super(scenarioRun.runAsUser);
        this.scenarioRun = scenarioRun;
        setName("scenario-" + scenarioRun.projectKey + "-" + scenarioRun.scenarioId + "-" + scenarioRun.runId);
    }

    public ScenarioRun getScenarioRun() {
        return scenarioRun;
    }

    public String getJobId() {
        return jobId;
    }

    public boolean isAborted() {
        return aborted;
    }

    /** Stops the running step; the others are not run. */
    public void abort(String reason) {
        if (aborted) return;
        aborted = true;
        log("Abort requested: " + reason);
        // Read once into a local, because runStep may set the field to null between the check and
        // the call.
        StepRunner r = currentRunner;
        if (r != null) r.abort();
    }

    @Override
    public FuturePayload getPayload() {
        FuturePayload p = FuturePayload.newSimple("scenario", "Scenario " + scenarioRun.scenarioName);
        p.targets.add(new FuturePayload.FuturePayloadTarget(scenarioRun.projectKey, scenarioRun.scenarioId, scenarioRun.scenarioName, "SCENARIO"));
        return p;
    }

    @Override
    public Object getResult() {
        return scenarioRun;
    }

    private void log(String line) {
        ScenarioRunContext.log(ScenarioRunContext.getRunLogFile(scenarioRun.projectKey, scenarioRun.scenarioId, scenarioRun.runId), line);
    }

    @Override
    public void execute() throws Exception {
        ReadWriteJobsInternalDB db = SpringUtils.getBean(ReadWriteJobsInternalDB.class);
        Scenario scenario = scenarioRun.getScenario();
        ReportItem.Outcome outcome = ReportItem.Outcome.SUCCESS;
        log("Run " + scenarioRun.runId + " of scenario " + scenarioRun.scenarioId + " started by " + scenarioRun.trigger.triggerName + ", as " + scenarioRun.runAs);
        try {
            if (!Scenario.STEP_BASED.equals(scenario.type)) {
                throw new IllegalArgumentException("Scenario type '" + scenario.type + "' cannot run here");
            }
            List<Step> steps = scenario.getSteps();
            // The loop also stops before the next step once an abort has been requested.
            for (int i = 0; i < steps.size() && !aborted; i++) {
                ReportItem.Outcome o = runStep(db, new StepRun(scenarioRun, i, steps.get(i)));
                if (o == ReportItem.Outcome.ABORTED) break;
                // A failure marked ignoreFailure only lowers the outcome to WARNING, and the loop
                // goes on. For example, steps that succeed, fail with ignoreFailure, then succeed
                // end the run as WARNING. A plain failure ends the run as FAILED and skips the
                // remaining steps.
                if (o == ReportItem.Outcome.FAILED && steps.get(i).ignoreFailure) {
                    outcome = ReportItem.Outcome.WARNING;
                } else if (o == ReportItem.Outcome.FAILED) {
                    outcome = ReportItem.Outcome.FAILED;
                    scenarioRun.message = "Step " + steps.get(i).id + " failed";
                    break;
                }
            }
        } catch (Exception e) {
            outcome = ReportItem.Outcome.FAILED;
            scenarioRun.message = e.getMessage();
        } finally {
            // An abort overrides any other outcome and message, even one that arrived after the
            // last step had finished.
            if (aborted) {
                outcome = ReportItem.Outcome.ABORTED;
                scenarioRun.message = "Aborted";
            }
            scenarioRun.outcome = outcome.name();
            scenarioRun.end = System.currentTimeMillis();
            db.saveScenarioRun(scenarioRun);
            log("Run " + scenarioRun.runId + " " + outcome + (scenarioRun.message == null ? "" : ": " + scenarioRun.message));
        }
    }

    private ReportItem.Outcome runStep(ReadWriteJobsInternalDB db, StepRun sr) throws Exception {
        Step step = sr.step;
        sr.result.withStart(System.currentTimeMillis());
        // The step run is saved with its start time before it runs, and saved again with its
        // outcome and end time in finally.
        db.saveStepRun(sr);
        sr.log("Step " + step.id + " (" + step.type + (step.name == null ? "" : ", " + step.name) + ") started");
        try {
            StepRunner runner = SpringUtils.getInstance().autowire(StepRegistry.getMandatory(step.type).buildRunner(scenarioRun.getScenario(), step));
            currentRunner = runner;
            // Checked after currentRunner is set. An abort that arrived before then found no
            // runner to abort, so this check still stops the step.
            if (aborted) throw new InterruptedException("Aborted");
            runner.run(sr, sr.result);
            sr.result.outcome = ReportItem.Outcome.SUCCESS;
        } catch (Exception e) {
            // While an abort is requested, any exception counts as ABORTED whatever its cause. The
            // full stack trace goes to the step log.
            sr.result.outcome = aborted ? ReportItem.Outcome.ABORTED : ReportItem.Outcome.FAILED;
            sr.result.message = aborted ? "Aborted" : e.getMessage();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sr.log((aborted ? "Aborted: " : "Failed: ") + sw);
        } finally {
            // Cleared so that a later abort does not reach a runner that has already finished.
            currentRunner = null;
            sr.result.end = System.currentTimeMillis();
            db.saveStepRun(sr);
        }
        sr.log("Step " + step.id + " " + sr.result.outcome + (sr.result.message == null ? "" : ": " + sr.result.message));
        return sr.result.outcome;
    }
}
