/*
 * Holds the computed test summary of a project, or of one of its bundles: the counts, the overall
 * status, and one entry per test scenario with its last run. It only stores values, which whoever
 * builds it sets.
 */
package com.daltetra.dip.scheduler.scenarios;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of a project's test scenarios, from the last run of each (of a bundle's runs when one is
 * named): RUNNING while one runs, else FAILED if one did not succeed, PASSED if all did, NONE when
 * no test scenario ran.
 */
public class TestingStatus {
    public enum Status { NONE, RUNNING, PASSED, FAILED }

    public String projectKey;
    public String bundleId;
    public Status status = Status.NONE;
    public int nbScenarios;
    public int nbRunning;
    public int nbPassed;
    public int nbFailed;
    public List<ScenarioTestStatus> scenarios = new ArrayList<>();

    public static class ScenarioTestStatus {
        public String scenarioId;
        public String scenarioName;
        /** Null when it never ran. */
        public ScenarioRun lastRun;
    }
}
