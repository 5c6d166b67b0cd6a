/*
 * Names the CustomLLM kind of LLM connection; everything else it does comes from
 * LLMServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to a custom (OpenAI-compatible) LLM provider, at the endpoint URL of its settings.
 */
public class CustomLLMConnection extends LLMServiceConnection {
    static final String TYPE = "CustomLLM";

    public CustomLLMConnection() {
        super(TYPE);
    }
}
