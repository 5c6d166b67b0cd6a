/*
 * Concrete project deployment whose constructor stamps its type as PROJECT.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.config;

public class ProjectDeployment extends AbstractProjectDeployment {
    public static final String TYPE = "PROJECT";

    public ProjectDeployment() {
        this.type = TYPE;
    }
}
