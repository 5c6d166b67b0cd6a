package com.daltetra.dip.llm;

/**
 * An LLM as the LLM mesh names it, decoded from its id {@code <type>:<model>}: {@code openai:<model>}
 * is a model of the OpenAI-compatible provider set in the general settings.
 */
public class LLMStructuredRef {
    public enum LLMType { OPENAI }

    public LLMType type;
    public String modelId;

    public static LLMStructuredRef decodeId(String id) {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("No LLM id given");
        int sep = id.indexOf(':');
        if (sep <= 0 || sep == id.length() - 1) {
            throw new IllegalArgumentException("Malformed LLM id, expected <type>:<model>: " + id);
        }
        LLMStructuredRef ref = new LLMStructuredRef();
        String type = id.substring(0, sep);
        try {
            ref.type = LLMType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown LLM type '" + type + "' in LLM id " + id);
        }
        ref.modelId = id.substring(sep + 1);
        return ref;
    }
}
