/*
 * Common base of the LLM provider connections; it only sets the path their connection test reads
 * under the URL.
 */
package com.daltetra.dip.connections;

/**
 * A connection to a provider of LLMs; its test lists the provider's models ({@code <url>/models}).
 */
public abstract class LLMServiceConnection extends AbstractLLMConnection {
    protected LLMServiceConnection(String type) {
        super(type);
    }

    @Override
    public String getTestPath() {
        return "/models";
    }
}
