/*
 * Intermediate base for API infras whose nodes the deployer runs as containers; both constructors
 * only pass through to the API infra base, adding no state.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

/**
 * An API infra on which the deployer runs the API nodes itself, as containers of an API node image.
 */
public abstract class AbstractAPIDockerDeploymentInfra extends AbstractAPIDeploymentInfra {
    protected AbstractAPIDockerDeploymentInfra() {
    }

    protected AbstractAPIDockerDeploymentInfra(InfraType type, String id, String stage, String owner, GovernCheckPolicy governCheckPolicy) {
        super(type, id, stage, owner, governCheckPolicy);
    }
}
