package com.daltetra.lambda.model.studioconfig;

/**
 * The monitoring set up for one endpoint of a deployment of the service: the dataset reading the
 * API node's query logs, the evaluation store and the recipe feeding it.
 */
public class DeploymentMonitoringConfig {
    public String deploymentId;
    public String endpointId;
    public String datasetName;
    public String mesId;
    public String mesName;
    public String recipeName;

    public DeploymentMonitoringConfig(String deploymentId, String endpointId) {
        this.deploymentId = deploymentId;
        this.endpointId = endpointId;
    }

    public DeploymentMonitoringConfig(String deploymentId, String endpointId, String datasetName, String mesId, String mesName, String recipeName) {
        this(deploymentId, endpointId);
        this.datasetName = datasetName;
        this.mesId = mesId;
        this.mesName = mesName;
        this.recipeName = recipeName;
    }

    public String getDeploymentId() {
        return deploymentId;
    }
}
