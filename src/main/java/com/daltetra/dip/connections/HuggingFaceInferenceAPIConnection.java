/*
 * Names the HuggingFaceInferenceAPI kind of LLM connection; its behaviour is all inherited from
 * LLMServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to the Hugging Face inference API, at the endpoint URL of its settings.
 */
public class HuggingFaceInferenceAPIConnection extends LLMServiceConnection {
    static final String TYPE = "HuggingFaceInferenceAPI";

    public HuggingFaceInferenceAPIConnection() {
        super(TYPE);
    }
}
