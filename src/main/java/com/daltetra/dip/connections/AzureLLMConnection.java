/*
 * Declares an LLM connection of type "AzureLLM", with its settings coming from the inherited LLM
 * connection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to an LLM deployed on Azure, at the endpoint URL of its settings.
 */
public class AzureLLMConnection extends LLMServiceConnection {
    static final String TYPE = "AzureLLM";

    public AzureLLMConnection() {
        super(TYPE);
    }
}
