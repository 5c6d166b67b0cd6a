/*
 * Extends the update summary with the report and the deployment settings as raw JSON, which is the
 * shape each history file is written and read in.
 */
package com.daltetra.dip.deployer.common.deployments.actions;

import com.google.gson.JsonObject;

/**
 * An update of a deployment with its whole report and the deployment settings it deployed.
 */
public class FullDeploymentUpdate extends DeploymentUpdate {
    /** The report of the update, as its deployer's kind of report. */
    public JsonObject report;
    /**
     * The deployment as it was when the update ran.
     */
    public JsonObject deploymentSettings;
}
