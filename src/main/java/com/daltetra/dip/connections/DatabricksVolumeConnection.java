/*
 * Names the DatabricksVolume kind of remote-service connection; all its behaviour comes from
 * RemoteServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to a Databricks Unity Catalog volume, at the endpoint URL of its settings.
 */
public class DatabricksVolumeConnection extends RemoteServiceConnection {
    static final String TYPE = "DatabricksVolume";

    public DatabricksVolumeConnection() {
        super(TYPE);
    }
}
