/*
 * Wraps a decoded LLM ref with its id, a name to display and the kind of its connection.
 */
package com.daltetra.dip.llm;

/**
 * An LLM ref with its id and what the LLM mesh knows of it: a name to show and its connection's kind.
 */
public class EnrichedLLMStructuredRef extends LLMStructuredRef {
    public String id;
    public String friendlyName;
    public String connectionType;

    public static EnrichedLLMStructuredRef of(String id, LLMStructuredRef ref, String connectionType) {
        EnrichedLLMStructuredRef e = new EnrichedLLMStructuredRef();
        e.id = id;
        e.type = ref.type;
        e.connection = ref.connection;
        e.modelId = ref.modelId;
        e.savedModelSmartId = ref.savedModelSmartId;
        e.connectionType = connectionType;
        // With a connection, the name is "<connection> - <model>", for example "conn1 - gpt-4o";
        // without one it is the model id alone, which is null for saved-model refs.
        e.friendlyName = ref.connection == null ? ref.modelId : ref.connection + " - " + ref.modelId;
        return e;
    }
}
