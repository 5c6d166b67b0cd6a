/*
 * Defines the Vertex AI LLM connection type; its constructor passes TYPE to LLMServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Vertex AI LLMs, at the endpoint URL of its settings.
 */
public class VertexAILLMConnection extends LLMServiceConnection {
    static final String TYPE = "VertexAILLM";

    public VertexAILLMConnection() {
        super(TYPE);
    }
}
