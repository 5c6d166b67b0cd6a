/*
 * Defines the Snowflake Cortex LLM connection type, handing its TYPE string to the
 * LLMServiceConnection constructor.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Snowflake Cortex, at the endpoint URL of its settings.
 */
public class SnowflakeCortexLLMConnection extends LLMServiceConnection {
    static final String TYPE = "SnowflakeCortex";

    public SnowflakeCortexLLMConnection() {
        super(TYPE);
    }
}
