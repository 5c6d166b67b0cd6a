package com.daltetra.dip.deployer.common.deployments.actions;

import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.google.gson.JsonObject;

/**
 * An update of a deployment with its whole report and the deployment settings it deployed.
 */
public class FullDeploymentUpdate extends DeploymentUpdate {
    public DeploymentReport report;
    public JsonObject deploymentSettings;
}
