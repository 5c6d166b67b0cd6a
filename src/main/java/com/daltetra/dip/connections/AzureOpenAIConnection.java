/*
 * Declares an LLM connection of type "AzureOpenAI"; its settings come from the inherited LLM
 * connection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Azure OpenAI, at the endpoint URL of its settings.
 */
public class AzureOpenAIConnection extends LLMServiceConnection {
    static final String TYPE = "AzureOpenAI";

    public AzureOpenAIConnection() {
        super(TYPE);
    }
}
