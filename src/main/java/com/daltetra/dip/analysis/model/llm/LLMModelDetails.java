/*
 * A plain holder for one LLM saved model version; params stays null until set.
 */
package com.daltetra.dip.analysis.model.llm;

import com.google.gson.JsonObject;

/**
 * A version of an LLM saved model: its id, whether it is active, and its settings.
 */
public class LLMModelDetails {
    public String fullModelId;
    public String versionId;
    public boolean active;
    public JsonObject params;
}
