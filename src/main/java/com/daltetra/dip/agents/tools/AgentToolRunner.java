/*
 * Base of a single run of a tool, closable so it can sit in try-with-resources. init and close do
 * nothing unless a subclass overrides them. run takes the call's arguments as a JSON object and
 * answers a JSON output with an optional trace, and getString is the shared way to read one
 * required argument.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.llm.online.LLMClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * One run of an agent tool: {@link #init()}, then {@link #run(AgentToolInput)}, then {@link #close()}.
 */
public abstract class AgentToolRunner implements AutoCloseable {
    /** The arguments of the call (as the tool's input schema tells), and what the caller tells of its context. */
    public static class AgentToolInput {
        public JsonObject input = new JsonObject();
        public JsonObject context;
        public String subtoolName;
    }

    /** What the tool answers, with the trace of its work. */
    public static class AgentToolOutput {
        public JsonElement output;
        public LLMClient.LLMMeshTraceSpan trace;
    }

    public void init() throws Exception {
    }

    public abstract AgentToolOutput run(AgentToolInput input) throws Exception;

    @Override
    public void close() throws Exception {
    }

    /**
     * Fails the same way whether the input, its object or the key is missing, or the value is JSON
     * null; a non-string primitive such as 5 is returned as "5".
     */
    protected static String getString(AgentToolInput input, String name) {
        if (input == null || input.input == null || !input.input.has(name) || input.input.get(name).isJsonNull()) {
            throw new IllegalArgumentException("Missing input '" + name + "'");
        }
        return input.input.get(name).getAsString();
    }
}
