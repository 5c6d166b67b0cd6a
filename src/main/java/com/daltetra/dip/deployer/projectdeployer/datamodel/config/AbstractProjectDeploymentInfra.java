/*
 * Base settings for an infra that the project deployer targets. Subclasses decide how their
 * automation nodes are stored and expose them the same way through getAutomationNodes, which
 * deployments and status checks iterate.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.config;

import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;

/**
 * An infrastructure (automation node) onto which the project deployer deploys projects.
 */
public abstract class AbstractProjectDeploymentInfra extends AbstractDeploymentInfra {
    /**
     * Defaults to NONE. It is sent by constant name as the permissionsPropagationPolicy query
     * parameter when a node creates a project from a bundle.
     */
    public PermissionsPropagationPolicy permissionsPropagationPolicy = PermissionsPropagationPolicy.NONE;

    /**
     * The no-argument form leaves the type unset, so subclasses must set it themselves.
     */
    protected AbstractProjectDeploymentInfra() {
    }

    protected AbstractProjectDeploymentInfra(InfraType type, String id, String stage, String owner, GovernCheckPolicy governCheckPolicy) {
        super(type, id, stage, owner, governCheckPolicy);
    }

    /** An automation node of the infra: its URL and the API key the deployer calls it with. */
    public static class AutomationNode {
        public String id;
        public String url;
        public String apiKey;
    }

    /** The automation nodes a deployment onto the infra goes to. */
    public abstract java.util.List<AutomationNode> getAutomationNodes();

    /** Which permissions of the design project a project created from its bundle gets. */
    public enum PermissionsPropagationPolicy {
        /** None: only its creator owns the new project. */
        NONE,
        /** The design project's permission items, reduced to reading the project. */
        READ_ONLY,
        /** The design project's permission items as they are. */
        ALL
    }
}
