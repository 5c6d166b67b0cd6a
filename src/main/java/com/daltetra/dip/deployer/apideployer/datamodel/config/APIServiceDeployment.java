/*
 * The concrete API service deployment; its constructor stamps the inherited type field with
 * API_SERVICE.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

public class APIServiceDeployment extends AbstractAPIServiceDeployment {
    public static final String TYPE = "API_SERVICE";

    public APIServiceDeployment() {
        this.type = TYPE;
    }
}
