/*
 * Records which trigger of which scenario fired, when, on whose behalf and with what params, as
 * the data for starting a run.
 */
package com.daltetra.dip.scheduler.triggers;

import com.google.gson.JsonObject;

/**
 * A firing of one of a scenario's triggers, which starts a run; a manual start fires the trigger
 * {@code manual}.
 */
public class TriggerFire {
    public String projectKey;
    public String scenarioId;
    public String triggerId;
    public String triggerType;
    public String triggerName;
    /** Tells apart the firings of the trigger. */
    public String runId;
    public long timestamp;
    /** Who fired it (for a manual start, the caller). */
    public String triggerAuthCtxIdentifier;
    /**
     * Starts as an empty object.
     */
    public JsonObject params = new JsonObject();
}
