/*
 * One step's run inside a scenario run. It copies the run's project, scenario and run ids into
 * plain fields, which unlike the transient ScenarioRun are kept when the object is serialized. The
 * step's log file path and the run log's path are both derived from those ids and the step's id.
 */
package com.daltetra.dip.scheduler.steps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;

/**
 * The run of one step in a scenario run: the step as it was, its result, and what else it reported.
 */
public class StepRun {
    public String projectKey;
    public String scenarioId;
    public String runId;
    public int stepIndex;
    public Step step;
    public ReportItem.StepDone result = new ReportItem.StepDone();
    public List<ReportItem> additionalReportItems = new ArrayList<>();
    /**
     * Transient, so it is not written out with the StepRun; after the no-arg constructor it stays
     * null.
     */
    private transient ScenarioRun scenarioRun;

    /**
     * Leaves every field at its default, including a null step and a null scenarioRun.
     */
    public StepRun() {
    }

    public StepRun(ScenarioRun scenarioRun, int stepIndex, Step step) {
        this.scenarioRun = scenarioRun;
        this.projectKey = scenarioRun.projectKey;
        this.scenarioId = scenarioRun.scenarioId;
        this.runId = scenarioRun.runId;
        this.stepIndex = stepIndex;
        this.step = step;
    }

    public Step getStep() {
        return step;
    }

    public ScenarioRun getScenarioRun() {
        return scenarioRun;
    }

    public List<ReportItem> getAdditionalReportItems() {
        return additionalReportItems;
    }

    /** Appends the line to the step's log and to the run's log. */
    public void log(String line) {
        ScenarioRunContext.log(getLogFile(), line);
        // Lines in the run log are prefixed with the step id, e.g. "[build_1] Started job 42", so
        // lines of different steps can be told apart.
        ScenarioRunContext.log(ScenarioRunContext.getRunLogFile(projectKey, scenarioId, runId), "[" + step.id + "] " + line);
    }

    public File getLogFile() {
        // Needs step to be set; the path is derived from the copied ids and the step id.
        return ScenarioRunContext.getStepLogFile(projectKey, scenarioId, runId, step.id);
    }
}
