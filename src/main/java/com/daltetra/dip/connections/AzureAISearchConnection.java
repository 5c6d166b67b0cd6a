/*
 * Declares a remote service connection of type "AzureAISearch", with its settings inherited from
 * that base.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Azure AI Search, at the endpoint URL of its settings.
 */
public class AzureAISearchConnection extends RemoteServiceConnection {
    static final String TYPE = "AzureAISearch";

    public AzureAISearchConnection() {
        super(TYPE);
    }
}
