/*
 * Names the DatabricksModelDeployment kind of remote-service connection; URL, key, check and test
 * path come from RemoteServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Databricks model serving, at the endpoint URL of its settings.
 */
public class DatabricksModelDeploymentConnection extends RemoteServiceConnection {
    static final String TYPE = "DatabricksModelDeployment";

    public DatabricksModelDeploymentConnection() {
        super(TYPE);
    }
}
