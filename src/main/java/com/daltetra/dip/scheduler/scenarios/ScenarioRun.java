/*
 * Records one scenario run: who started it, who its steps run as, when it ran, how it ended and
 * its variables. The live user context and the scenario itself are transient and left out of
 * serialization.
 */
package com.daltetra.dip.scheduler.scenarios;

import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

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
    /** Why it failed or was aborted. */
    public String message;
    public String scenarioName;
    /** The trigger fire that started it. */
    public TriggerFire trigger;
    /** Who the steps run as. */
    public String runAs;
    /** On an automation node, the project's active bundle when it started. */
    public String bundleId;
    /** The run's variables: its parameters, then what its steps set. */
    public JsonObject variables = new JsonObject();
    /**
     * A run read back from storage has only runAs, and this field is null.
     */
    public transient AuthCtx runAsUser;
    private transient Scenario scenario;

    /**
     * Leaves every field at its default, so variables is an empty object and the transient fields
     * are null.
     */
    public ScenarioRun() {
    }

    public ScenarioRun(Scenario scenario, String runId, AuthCtx runAsUser) {
        this.scenario = scenario;
        this.projectKey = scenario.projectKey;
        this.scenarioId = scenario.id;
        this.scenarioName = scenario.name;
        this.runId = runId;
        this.runAsUser = runAsUser;
        // Stored as the user's identifier, so it survives serialization, unlike the context
        // itself.
        this.runAs = runAsUser.getAssociatedDSSUserOrIdentifier();
    }

    public long getEnd() {
        return end;
    }

    public Scenario getScenario() {
        return scenario;
    }

    public AuthCtx getRunAsUser() {
        return runAsUser;
    }

    public JsonObject getVariables() {
        return variables;
    }
}
