/*
 * Names the NvidiaNim kind of LLM connection; its behaviour comes from LLMServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to NVIDIA NIM, at the endpoint URL of its settings.
 */
public class NvidiaNimConnection extends LLMServiceConnection {
    static final String TYPE = "NvidiaNim";

    public NvidiaNimConnection() {
        super(TYPE);
    }
}
