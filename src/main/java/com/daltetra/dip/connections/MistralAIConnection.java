/*
 * Names the MistralAI kind of LLM connection; its behaviour comes from LLMServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Mistral AI, at the endpoint URL of its settings.
 */
public class MistralAIConnection extends LLMServiceConnection {
    static final String TYPE = "MistralAI";

    public MistralAIConnection() {
        super(TYPE);
    }
}
