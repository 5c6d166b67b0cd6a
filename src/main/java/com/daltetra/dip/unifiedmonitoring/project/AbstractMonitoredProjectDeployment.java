/*
 * Describes a published project for monitoring, with a subclass for when this node's project of
 * the same key runs one of its bundles. The base fields are always filled; the subclass fields
 * only when deployed.
 */
package com.daltetra.dip.unifiedmonitoring.project;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.AbstractProjectDeploymentHeavyStatus.ProjectDeployerScenarioMonitoring;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;

/**
 * A project published on the deployer, as the deployer monitors it: its bundles, and where it runs.
 */
public abstract class AbstractMonitoredProjectDeployment {
    /**
     * Set by the subclass constructor; LocalMonitoredProjectDeployment uses LOCAL.
     */
    public String type;
    public String publishedProjectKey;
    public List<String> bundleIds = new ArrayList<>();
    /**
     * The latest publishedOn among the bundles, or 0 when there are none.
     */
    public long lastPublishedOn;
    /**
     * True only when the local active bundle is one of bundleIds.
     */
    public boolean deployed;

    protected AbstractMonitoredProjectDeployment(String type) {
        this.type = type;
    }

    /**
     * A published project and the project of this node of the same key, made from one of its bundles: the active
     * bundle, its scenarios' outcomes and its models' status.
     */
    public static class LocalMonitoredProjectDeployment extends AbstractMonitoredProjectDeployment {
        public String deploymentId;
        public String nodeId;
        public String deployedProjectKey;
        public String activeBundleId;
        /**
         * scenarios and modelStatus remain null for a project that is not deployed.
         */
        public ProjectDeployerScenarioMonitoring scenarios;
        public CheckOutcome modelStatus;

        public LocalMonitoredProjectDeployment() {
            super("LOCAL");
        }
    }
}
