/*
 * Holds only the nested input type for a new agent tool: a type, a name, a description, and its
 * parameters as an untyped JSON object.
 */
package com.daltetra.dip.server.llm;

import com.google.gson.JsonObject;

/**
 * Agent tools as the internal routes take them.
 */
public class AgentToolsController {
    /** What a new agent tool is made from. */
    public static class ProtoAgentTool {
        public String type;
        public String name;
        public String description;
        public JsonObject params;
    }
}
