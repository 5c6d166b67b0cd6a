/*
 * Declares a remote service connection of type "Azure"; its settings are inherited from that base.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Azure Blob Storage, at the endpoint URL of its settings.
 */
public class AzureConnection extends RemoteServiceConnection {
    static final String TYPE = "Azure";

    public AzureConnection() {
        super(TYPE);
    }
}
