/*
 * Base of API infras, adding to the common deployment infra a node logging setting that
 * deployments fall back on when they set none.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;

/**
 * An infra of the API deployer: API nodes that run deployed services.
 */
public abstract class AbstractAPIDeploymentInfra extends AbstractDeploymentInfra {
    /**
     * Never null on a freshly built infra, so getNodeLogging on a deployment without its own
     * setting gets an object.
     */
    public NodeLogging nodeLogging = new NodeLogging();

    /** How the API nodes of the infra log their queries. */
    public static class NodeLogging {
        /** Whether the nodes report their audit and query logs to the event server of this instance. */
        public boolean automaticallyConfigureEventServerReporting;
    }

    protected AbstractAPIDeploymentInfra() {
    }

    protected AbstractAPIDeploymentInfra(InfraType type, String id, String stage, String owner, GovernCheckPolicy governCheckPolicy) {
        super(type, id, stage, owner, governCheckPolicy);
    }
}
