/*
 * Starts a run of another scenario as this run's user and waits on that run's thread, checking it
 * every 100 ms. The permission check and the scenario lookup run in a read transaction that closes
 * before the child run starts. abort() only sets a flag, and the wait loop passes it on to the
 * child thread. The outcome that the child run records decides whether this step throws.
 */
package com.daltetra.dip.scheduler.steps;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

/**
 * Scenario step that runs another scenario (which the run's user may run) and waits for it; the
 * step fails when that run does not succeed.
 */
public class RunScenarioStepRunner implements StepRunner {
    public static class RunScenarioStepParams implements StepParams {
        public String scenarioId;
        /** The scenario's project when blank. */
        public String projectKey;
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public String getType() {
            return "run_scenario";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return RunScenarioStepParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new RunScenarioStepRunner(step.getParamsAs(RunScenarioStepParams.class));
        }
    };

    @Autowired private ScenariosService scenariosService;
    @Autowired private ScenariosTriggerService scenariosTriggerService;
    @Autowired private TransactionService transactionService;
    @Autowired private IPermissionsService permissionsService;

    private final RunScenarioStepParams params;
    /**
     * Written by abort() on another thread and read by the wait loop; never reset.
     */
    private volatile boolean abortRequested;

    public RunScenarioStepRunner(RunScenarioStepParams params) {
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone reportItem) throws Exception {
        ScenarioRun run = stepRun.getScenarioRun();
        // A blank projectKey runs a scenario of the calling scenario's own project.
        String projectKey = StringUtils.defaultIfBlank(params.projectKey, run.projectKey);
        Scenario target;
        try (Transaction t = transactionService.beginRead()) {
            // The RUN_SCENARIOS privilege is checked for the run's user on the target project
            // before the scenario is even loaded.
            permissionsService.checkProjectPrivileges(run.getRunAsUser(), projectKey, ProjectLevelPrivilegeType.RUN_SCENARIOS);
            target = scenariosService.getMandatoryUnsafe(projectKey, params.scenarioId);
        }
        // The child run is described by the calling scenario as project.scenarioId, e.g. "Run from
        // scenario P.s1", and starts with an empty params object.
        ScenarioThread child = scenariosTriggerService.startRun(run.getRunAsUser(), target, "Run from scenario " + run.projectKey + "." + run.scenarioId,
                new JsonObject());
        ScenarioRun childRun = child.getScenarioRun();
        reportItem.details.addProperty("projectKey", projectKey);
        reportItem.details.addProperty("scenarioId", target.id);
        reportItem.details.addProperty("runId", childRun.runId);
        stepRun.log("Started run " + childRun.runId + " of scenario " + projectKey + "." + target.id);
        // join(100) waits at most 100 ms, so the abort flag is seen within about that time; while
        // the child stays alive, abort is passed on at every pass.
        while (child.isAlive()) {
            if (abortRequested) child.abort("The calling scenario was aborted");
            child.join(100);
        }
        stepRun.log("Run " + childRun.runId + " of scenario " + target.id + " " + childRun.outcome);
        // SUCCESS and WARNING both count as passing; any other outcome, null included, throws,
        // with the child's message appended when it has one.
        if (!"SUCCESS".equals(childRun.outcome) && !"WARNING".equals(childRun.outcome)) {
            throw new IllegalStateException("Run " + childRun.runId + " of scenario " + target.id + " " + childRun.outcome
                    + (childRun.message == null ? "" : ": " + childRun.message));
        }
    }

    @Override
    public void abort() {
        abortRequested = true;
    }
}
