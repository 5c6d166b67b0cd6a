/*
 * run may be stopped by abort from another thread, so each implementation shares a volatile flag
 * or handle between the two.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.scheduler.reports.ReportItem;

/**
 * Runs one step of a scenario run; the step fails when it throws. Built for each run, then autowired.
 */
public interface StepRunner {
    void run(StepRun stepRun, ReportItem.StepDone reportItem) throws Exception;

    /** Stops what the step runs (a job, a query, a process...); called from another thread. */
    default void abort() {
    }
}
