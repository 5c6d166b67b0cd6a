/*
 * Groups a project's latest scenario run with per-scenario outcome monitoring.
 */
package com.daltetra.dip.unifiedmonitoring.project;

import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.AbstractProjectDeploymentHeavyStatus.ProjectDeployerScenarioMonitoring;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;

/**
 * The scenarios of a project: the latest run of any of them, and the outcomes of each one's latest finished run.
 */
public class ProjectScenarioRunsDTO {
    public String projectKey;
    public ScenarioRun latestRun;
    /**
     * Created non-null, so callers such as the deployer service read its outcome counts directly;
     * latestRun, by contrast, is null until set.
     */
    public ProjectDeployerScenarioMonitoring monitoring = new ProjectDeployerScenarioMonitoring();
}
