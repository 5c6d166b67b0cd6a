/*
 * Parses and builds LLM ids. decodeId splits on the first colon to get the type, then keeps the
 * rest as a saved-model id, takes it as an OpenAI model, or splits it again into connection and
 * model. encodeId writes the connection form.
 */
package com.daltetra.dip.llm;

import com.daltetra.dip.connections.AbstractLLMConnection;

/**
 * An LLM as the LLM mesh names it, decoded from its id. {@code <type>:<connection>:<model>} is a model
 * of an LLM connection, whose kind ({@code openai}, {@code customllm}, {@code azureopenai}, ...) is the
 * type; {@code openai:<model>} (no connection) a model of the OpenAI-compatible provider set in the
 * general settings; {@code retrieval-augmented-llm:<savedModel>} and {@code agent:<savedModel>} LLMs
 * that are saved models (a smart id, {@code KEY.id} for another project).
 */
public class LLMStructuredRef {
    public enum LLMType {
        OPENAI, AZUREOPENAI, AZUREAIFOUNDRY, NVIDIANIM, COHERE, MISTRALAI, ANTHROPIC, BEDROCK, SAGEMAKERGENERICLLM,
        AZURELLM, MOSAICML, VERTEXAILLM, DATABRICKSLLM, SNOWFLAKECORTEXLLM, CUSTOMLLM, HUGGINGFACEINFERENCEAPI,
        RETRIEVAL_AUGMENTED_LLM, AGENT
    }

    public LLMType type;
    /** The LLM connection; null for a model of the general settings' provider, or a saved model. */
    public String connection;
    public String modelId;
    public String savedModelSmartId;

    public static LLMStructuredRef decodeId(String id) {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("No LLM id given");
        int sep = id.indexOf(':');
        // Rejects an id with no colon, one starting with a colon, or one ending right after the
        // first colon, such as "openai" or "openai:".
        if (sep <= 0 || sep == id.length() - 1) {
            throw new IllegalArgumentException("Malformed LLM id, expected <type>:<model>: " + id);
        }
        LLMStructuredRef ref = new LLMStructuredRef();
        String type = id.substring(0, sep);
        try {
            // "retrieval-augmented-llm" becomes RETRIEVAL_AUGMENTED_LLM, and matching ignores case
            // because the name is upper-cased. An unknown type is rethrown with the full id in the
            // message.
            ref.type = LLMType.valueOf(type.toUpperCase().replace('-', '_'));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown LLM type '" + type + "' in LLM id " + id);
        }
        String rest = id.substring(sep + 1);
        if (ref.type == LLMType.RETRIEVAL_AUGMENTED_LLM || ref.type == LLMType.AGENT) {
            // The whole rest, colons included, is taken as the smart id.
            ref.savedModelSmartId = rest;
            return ref;
        }
        int sep2 = rest.indexOf(':');
        // Only OPENAI accepts a single part: "openai:gpt-4o" gives model gpt-4o and no connection,
        // while "cohere:x" falls through and fails the next check.
        if (sep2 < 0 && ref.type == LLMType.OPENAI) {
            ref.modelId = rest;
            return ref;
        }
        if (sep2 <= 0 || sep2 == rest.length() - 1) {
            throw new IllegalArgumentException("Malformed LLM id, expected <type>:<connection>:<model>: " + id);
        }
        // Splits at the first colon of the rest, so later colons stay in the model:
        // "customllm:c1:a:b" gives connection c1 and model "a:b".
        ref.connection = rest.substring(0, sep2);
        ref.modelId = rest.substring(sep2 + 1);
        return ref;
    }

    /** The id of a model of an LLM connection. */
    public static String encodeId(AbstractLLMConnection connection, String modelId) {
        // The type is lower-cased, and decodeId upper-cases it again, so the id reads back when
        // the connection type names an LLMType.
        return connection.getType().toLowerCase() + ":" + connection.name + ":" + modelId;
    }
}
