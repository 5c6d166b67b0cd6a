/*
 * Declares an LLM connection of type "Cohere"; its settings come from the inherited LLM
 * connection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Cohere, at the endpoint URL of its settings.
 */
public class CohereConnection extends LLMServiceConnection {
    static final String TYPE = "Cohere";

    public CohereConnection() {
        super(TYPE);
    }
}
