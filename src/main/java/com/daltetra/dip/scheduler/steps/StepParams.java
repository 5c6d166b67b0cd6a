package com.daltetra.dip.scheduler.steps;

/**
 * The settings of a step type, read from the step's {@code params}.
 */
public interface StepParams {
}
