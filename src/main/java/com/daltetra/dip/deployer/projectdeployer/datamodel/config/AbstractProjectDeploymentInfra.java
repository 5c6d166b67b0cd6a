package com.daltetra.dip.deployer.projectdeployer.datamodel.config;

/**
 * An infrastructure (automation node) onto which the project deployer deploys projects.
 */
public abstract class AbstractProjectDeploymentInfra {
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
