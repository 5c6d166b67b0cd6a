/*
 * Declares an LLM connection of type "AzureAIFoundry", with its settings coming from the inherited
 * LLM connection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Azure AI Foundry, at the endpoint URL of its settings.
 */
public class AzureAIFoundryConnection extends LLMServiceConnection {
    static final String TYPE = "AzureAIFoundry";

    public AzureAIFoundryConnection() {
        super(TYPE);
    }
}
