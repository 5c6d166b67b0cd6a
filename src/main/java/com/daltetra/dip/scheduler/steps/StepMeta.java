/*
 * Describes one step type. The registry keys it by getType, paramsClass names its settings class,
 * and buildRunner makes a new runner for each step run. The step's name and id are used as they
 * are unless a type overrides buildName or buildId.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.scheduler.scenarios.Scenario;

/**
 * A step type: its name, its settings, and how to build the runner of a step of that type.
 */
public interface StepMeta {
    String getType();

    Class<? extends StepParams> paramsClass();

    StepRunner buildRunner(Scenario scenario, Step step);

    default String buildName(Step step) {
        return step.name;
    }

    default String buildId(Step step) {
        return step.id;
    }

    /** Why the step cannot run, when it uses a plugin component that is gone; null when it can. */
    default UnavailableStepInfo checkStepForDeletedPluginComponents(Scenario sc, Step step, PluginUsagesInspector pluginUsagesInspector) {
        return null;
    }

    /**
     * Filled in by checkStepForDeletedPluginComponents when a step cannot run.
     */
    class UnavailableStepInfo {
        public String pluginId;
        public String message;
    }
}
