/*
 * Identifies one scenario run by project key, scenario id and run id, and carries its state, the
 * user and the scenario's name. All fields are final and set once by the constructor, under the
 * name scenario-state-change.
 */
package com.daltetra.dip.server.notifications.backend;

/**
 * A scenario run started or ended.
 */
public class ScenarioStateChangeEvent extends BackendEvent {
    public enum State { STARTED, DONE }

    public final String projectKey;
    public final String scenarioId;
    public final String runId;
    public final State state;
    public final String user;
    public final String scenarioName;

    public ScenarioStateChangeEvent(String projectKey, String scenarioId, String runId, State state, String user, String scenarioName) {
        super("scenario-state-change");
        this.projectKey = projectKey;
        this.scenarioId = scenarioId;
        this.runId = runId;
        this.state = state;
        this.user = user;
        this.scenarioName = scenarioName;
    }
}
