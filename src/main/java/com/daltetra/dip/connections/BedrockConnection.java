/*
 * Declares an LLM connection of type "Bedrock"; its settings come from the inherited LLM
 * connection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Amazon Bedrock, at the endpoint URL of its settings.
 */
public class BedrockConnection extends LLMServiceConnection {
    static final String TYPE = "Bedrock";

    public BedrockConnection() {
        super(TYPE);
    }
}
