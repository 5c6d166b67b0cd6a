package com.daltetra.dip.scheduler.scenarios;

/**
 * One run of a scenario; {@code end} is 0 while it runs.
 */
public class ScenarioRun {
    public String projectKey;
    public String scenarioId;
    public String runId;
    public long start;
    public long end;
    /** SUCCESS, WARNING, FAILED or ABORTED once ended. */
    public String outcome;

    public long getEnd() {
        return end;
    }
}
