/*
 * Aggregated status of one deployment across its automation nodes, filled in node by node by the
 * deployments service.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.actual;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A project deployment as its automation nodes see it: by node, whether the project exists there
 * and which bundle is active; HEALTHY when each node runs the deployment's bundle.
 */
public class ProjectDeploymentHeavyStatus extends AbstractProjectDeploymentHeavyStatus {
    public enum Health { HEALTHY, OUT_OF_SYNC, ERROR }

    public String deploymentId;
    public String deployedProjectKey;
    public String bundleId;
    /**
     * Starts at HEALTHY, so an infra with no nodes reports HEALTHY.
     */
    public Health health = Health.HEALTHY;
    /**
     * Keyed by node id, or by node URL when the node has no id.
     */
    public Map<String, Info> nodesStatus = new LinkedHashMap<>();
}
