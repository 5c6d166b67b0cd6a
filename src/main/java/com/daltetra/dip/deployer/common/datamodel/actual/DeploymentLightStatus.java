/*
 * Groups a deployment's settings, its infra's basic info and its last update, any of which stays
 * null until set.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.deployments.actions.DeploymentUpdate;

/**
 * A deployment at a glance: its settings, its infra, and its last update.
 */
public class DeploymentLightStatus {
    public AbstractDeployment deploymentBasicInfo;
    public AbstractInfraBasicInfo infraBasicInfo;
    public DeploymentUpdate lastUpdate;
}
