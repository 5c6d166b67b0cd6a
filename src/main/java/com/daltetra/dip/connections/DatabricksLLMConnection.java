/*
 * Names the DatabricksLLM kind of LLM connection; its behaviour is all inherited from
 * LLMServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Databricks LLM serving, at the endpoint URL of its settings.
 */
public class DatabricksLLMConnection extends LLMServiceConnection {
    static final String TYPE = "DatabricksLLM";

    public DatabricksLLMConnection() {
        super(TYPE);
    }
}
