package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.scheduler.scenarios.Scenario;

/**
 * A step type: its name, its settings, and how to build the runner of a step of that type.
 */
public interface StepMeta {
    String getType();

    Class<? extends StepParams> paramsClass();

    StepRunner buildRunner(Scenario scenario, Step step);
}
