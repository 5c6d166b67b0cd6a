/*
 * Turns the step's list of items into one job definition and starts it through the flow execution
 * service as the run's user. It then polls the job's status every 100 ms until the job leaves
 * NOT_STARTED and RUNNING. abort() only sets a volatile flag from another thread. The poll loop
 * reads that flag, sends one abort request for the job, and keeps polling until the job reaches a
 * final state. Any final state other than DONE makes run throw, naming the first non-skipped
 * activity failure.
 */
package com.daltetra.dip.scheduler.steps;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus.JobState;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * Scenario step that builds flow items in one job of the job engine and waits for it; the step fails
 * when the job does not succeed.
 */
public class BuildFlowItemsStepRunner implements StepRunner {
    /**
     * Settings read from the step's params JSON through Step.getParamsAs; builds must hold at
     * least one item or run fails before any job is made.
     */
    public static class BuildFlowItemsStepParams implements StepParams {
        public List<BuildItem> builds = new ArrayList<>();
        /** As in the jobs API; NON_RECURSIVE_FORCED_BUILD when not given. */
        public JobDef.JobType jobType;
    }

    /**
     * One output of the job: itemId is required, and a null type falls back to DATASET.
     */
    public static class BuildItem {
        public String itemId;
        /** The scenario's project when blank. */
        public String projectKey;
        public String partition;
        public FlowComputable.FCType type;
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public String getType() {
            return "build_flowitem";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return BuildFlowItemsStepParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new BuildFlowItemsStepRunner(step.getParamsAs(BuildFlowItemsStepParams.class));
        }
    };

    @Autowired private FlowExecutionService2 flowExecutionService;
    @Autowired private TransactionService transactionService;

    private final BuildFlowItemsStepParams params;
    /**
     * Volatile because abort() writes it from another thread while run's poll loop reads it; it is
     * never reset, so one runner object serves one step run.
     */
    private volatile boolean abortRequested;

    public BuildFlowItemsStepRunner(BuildFlowItemsStepParams params) {
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone reportItem) throws Exception {
        String projectKey = stepRun.getScenarioRun().projectKey;
        // Checked before anything is built, so an empty step never creates a job.
        if (params.builds == null || params.builds.isEmpty()) throw new IllegalArgumentException("Nothing to build");
        JobDef jd = new JobDef();
        jd.projectKey = projectKey;
        for (BuildItem b : params.builds) {
            if (StringUtils.isBlank(b.itemId)) throw new IllegalArgumentException("A build item has no itemId");
            // A blank item projectKey (null, empty or whitespace) takes the scenario run's
            // project, so only items of other projects need to name theirs.
            JobDef.JobOutput o = new JobDef.JobOutput(StringUtils.defaultIfBlank(b.projectKey, projectKey), b.itemId, b.partition);
            o.type = b.type == null ? FlowComputable.FCType.DATASET : b.type;
            jd.outputs.add(o);
        }
        jd.type = params.jobType == null ? JobDef.JobType.NON_RECURSIVE_FORCED_BUILD : params.jobType;
        // The job is stamped as started now, from a scenario, by the run's runAs identity.
        jd.initiationTimestamp = System.currentTimeMillis();
        jd.triggeredFrom = JobDef.JobTriggerType.SCENARIO;
        jd.initiator = stepRun.getScenarioRun().runAs;
        String jobId;
        // startJob runs inside a read transaction that closes as soon as the job id is returned;
        // the polling below runs outside any transaction.
        try (Transaction t = transactionService.beginRead()) {
            jobId = flowExecutionService.startJob(jd, stepRun.getScenarioRun().getRunAsUser());
        }
        reportItem.details.addProperty("jobId", jobId);
        stepRun.log("Started job " + jobId);
        // Status is looked up under the scenario's projectKey, the project the job definition was
        // created in, not under the items' projects.
        EnhancedSerializedJobStatus status = flowExecutionService.getStatus_NT(projectKey, jobId);
        boolean abortSent = false;
        while (status.state == JobState.NOT_STARTED || status.state == JobState.RUNNING) {
            // abortSent keeps the abort request to a single call, while the loop goes on polling
            // until the engine reports the job's final state.
            if (abortRequested && !abortSent) {
                flowExecutionService.abort_NT(stepRun.getScenarioRun().getRunAsUser(), projectKey, jobId);
                abortSent = true;
            }
            Thread.sleep(100);
            status = flowExecutionService.getStatus_NT(projectKey, jobId);
        }
        stepRun.log("Job " + jobId + " " + status.state);
        // Example: a job ending FAILED whose activity build_x has failureMessage "boom" gives "Job
        // <id> FAILED (build_x: boom)"; skipped activities are passed over, and with no failure
        // message the parentheses are left out.
        if (status.state != JobState.DONE) {
            String why = status.activities.stream().filter(a -> a.failureMessage != null && a.state != JobState.SKIPPED)
                    .map(a -> a.activityId + ": " + a.failureMessage).findFirst().orElse("");
            throw new IllegalStateException("Job " + jobId + " " + status.state + (why.isEmpty() ? "" : " (" + why + ")"));
        }
    }

    @Override
    public void abort() {
        abortRequested = true;
    }
}
