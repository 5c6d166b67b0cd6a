/*
 * Declares an LLM connection of type "Anthropic"; its settings come from the inherited LLM
 * connection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Anthropic, at the endpoint URL of its settings.
 */
public class AnthropicConnection extends LLMServiceConnection {
    static final String TYPE = "Anthropic";

    public AnthropicConnection() {
        super(TYPE);
    }
}
