/*
 * Holds one shared instance of each tool type, keyed by its getType name and filled once when the
 * class loads.
 */
package com.daltetra.dip.agents.tools;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The types of agent tools, by name.
 */
public class AgentToolsRegistry {
    private static final Map<String, AgentToolMeta> METAS = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps insertion order, so the error message lists the types in this
        // order; two types with the same name would leave only the later one.
        for (AgentToolMeta m : new AgentToolMeta[] {new KnowledgeBankSearchTool(), new DatasetRowLookupTool(), new SQLQueryTool(),
                new LLMCallTool(), new RemoteAPICallTool()}) {
            METAS.put(m.getType(), m);
        }
    }

    /** The type; fails (400) for an unknown one. */
    public static AgentToolMeta getMeta(String type) {
        // A null type is treated as unknown rather than looked up in the map.
        AgentToolMeta m = type == null ? null : METAS.get(type);
        if (m == null) throw new IllegalArgumentException("Unknown agent tool type: " + type + ", expected one of " + METAS.keySet());
        return m;
    }
}
