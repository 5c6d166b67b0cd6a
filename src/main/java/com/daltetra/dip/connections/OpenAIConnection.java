/*
 * Names the OpenAI kind of LLM connection; its behaviour comes from LLMServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to the OpenAI API, at the endpoint URL of its settings.
 */
public class OpenAIConnection extends LLMServiceConnection {
    static final String TYPE = "OpenAI";

    public OpenAIConnection() {
        super(TYPE);
    }
}
