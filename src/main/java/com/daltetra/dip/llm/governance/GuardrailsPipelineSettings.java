/*
 * A plain holder read by the pipeline runner, which skips null and disabled entries, and merged by
 * the pipeline utilities, which keep list order.
 */
package com.daltetra.dip.llm.governance;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

/**
 * The guardrails run on the queries to an LLM and on its answers, in order. A guardrail is
 * {@code {"type": "ForbiddenTerms", "enabled": true, "params": {...}}}.
 */
public class GuardrailsPipelineSettings {
    public static class GuardrailSettings {
        public String type;
        public boolean enabled = true;
        public JsonObject params = new JsonObject();
    }

    public List<GuardrailSettings> guardrails = new ArrayList<>();
}
