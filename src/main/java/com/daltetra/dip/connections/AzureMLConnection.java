/*
 * Declares a remote service connection of type "AzureML"; its settings are inherited from that
 * base.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Azure Machine Learning, at the endpoint URL of its settings.
 */
public class AzureMLConnection extends RemoteServiceConnection {
    static final String TYPE = "AzureML";

    public AzureMLConnection() {
        super(TYPE);
    }
}
