/*
 * Collects the status of each of a project's models and the worst of them; status starts at EMPTY,
 * which is what a project with no model reports.
 */
package com.daltetra.dip.unifiedmonitoring.project;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.unifiedmonitoring.ModelStatus;

/**
 * The status of the active version of each saved model of a project, and the worst of them.
 */
public class ProjectModelStatus {
    public String projectKey;
    public CheckOutcome status = CheckOutcome.EMPTY;
    public List<ModelStatus> models = new ArrayList<>();
}
