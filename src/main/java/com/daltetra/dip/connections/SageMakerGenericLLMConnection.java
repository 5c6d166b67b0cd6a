/*
 * Defines a SageMaker-hosted LLM connection type; the no-argument constructor hands its TYPE
 * string to LLMServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to an LLM deployed on Amazon SageMaker, at the endpoint URL of its settings.
 */
public class SageMakerGenericLLMConnection extends LLMServiceConnection {
    static final String TYPE = "SageMaker-Generic";

    public SageMakerGenericLLMConnection() {
        super(TYPE);
    }
}
