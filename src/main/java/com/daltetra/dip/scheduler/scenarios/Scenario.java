/*
 * Holds a scenario's settings as public fields, plus a list view of them. getSteps turns the steps
 * array in params into Step objects each time it is called. withProjectKey and withId set fields
 * on this object and return it for chaining. ScenarioListItem copies the listed settings when it
 * is built, keeps the scenario for the trigger digest, and takes its running state from a scenario
 * thread.
 */
package com.daltetra.dip.scheduler.scenarios;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A scenario's settings, stored as {@code config/projects/<KEY>/scenarios/<id>.json}. A
 * {@code step_based} scenario runs the steps of {@code params.steps} in order; a
 * {@code custom_python} one has its script in the payload file next to it.
 */
public class Scenario extends TaggableObject {
    public static final String STEP_BASED = "step_based";

    public String projectKey;
    public String id;
    public String name;
    public String type;
    /** Whether its triggers may start it. */
    public boolean active;
    public List<JsonObject> triggers = new ArrayList<>();
    /**
     * getSteps treats a null params, a missing steps entry and a non-array steps entry alike, as
     * no steps.
     */
    public JsonObject params = new JsonObject();
    /** The user the steps run as; when blank, the user who starts the run. */
    public String runAsUser;
    /** Whether it is one of the project's test scenarios. */
    public boolean markedAsTest;
    public JsonObject checklists;
    public JsonObject customFields;

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.SCENARIO;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public JsonObject getParams() {
        return params;
    }

    /**
     * Changes this scenario rather than a copy.
     */
    public Scenario withProjectKey(String projectKey) {
        this.projectKey = projectKey;
        return this;
    }

    public Scenario withId(String id) {
        this.id = id;
        return this;
    }

    /** The steps of a step-based scenario, in order; a step without id is {@code step_<n>} (from 1). */
    public List<Step> getSteps() {
        List<Step> ret = new ArrayList<>();
        JsonElement steps = params == null ? null : params.get("steps");
        if (steps != null && steps.isJsonArray()) {
            for (JsonElement e : steps.getAsJsonArray()) {
                Step step = JSON.parse(e, Step.class);
                if (step.id == null || step.id.isBlank()) step.id = "step_" + (ret.size() + 1);
                ret.add(step);
            }
        }
        return ret;
    }

    /** The scenario as listed: its settings without params, whether it runs, and its triggers in a word. */
    public static class ScenarioListItem {
        public String projectKey;
        public String id;
        public String name;
        public String type;
        public boolean active;
        public String runAsUser;
        public boolean markedAsTest;
        public String description;
        public String shortDesc;
        public List<String> tags;
        public boolean running;
        public ScenarioRun runningRun;
        public ScenarioRun lastRun;
        public String triggerDigest;
        /**
         * Transient, so it is left out when the item is serialized; it is kept only for the
         * trigger digest.
         */
        private final transient Scenario scenario;

        /**
         * The tags list is shared with the scenario, not copied.
         */
        public ScenarioListItem(Scenario scenario) {
            this.scenario = scenario;
            projectKey = scenario.projectKey;
            id = scenario.id;
            name = scenario.name;
            type = scenario.type;
            active = scenario.active;
            runAsUser = scenario.runAsUser;
            markedAsTest = scenario.markedAsTest;
            description = scenario.description;
            shortDesc = scenario.shortDesc;
            tags = scenario.tags;
        }

        /** Takes the run state from the scenario's latest run in this server (none: not running); with the run itself if asked. */
        public void setThread(ScenarioThread thread, boolean withRun) {
            running = thread != null && thread.isAlive();
            if (thread == null) return;
            if (running) runningRun = thread.getScenarioRun();
            if (withRun || !running) lastRun = thread.getScenarioRun();
        }

        public void computeTriggerDigest_NT(ScenariosTriggerService triggerService) {
            // Uses the whole scenario kept at construction, since the item holds no triggers of
            // its own.
            triggerDigest = triggerService.getTriggerDigest(scenario);
        }
    }
}
