/*
 * Holds a step's identity, its type name (which selects its StepMeta) and its untyped params JSON,
 * which getParamsAs turns into the settings class of that type.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/**
 * A step of a step-based scenario; its {@code type} names its runner ({@link StepRegistry}).
 */
public class Step {
    public String id;
    public String type;
    public String name;
    /** When set, the step failing does not stop the run: the next steps run and the run ends with WARNING. */
    public boolean ignoreFailure;
    public JsonObject params = new JsonObject();

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public <T extends StepParams> T getParamsAs(Class<T> clazz) {
        // A null params is parsed as an empty object instead of being passed on as null.
        return JSON.parse(params == null ? new JsonObject() : params, clazz);
    }
}
