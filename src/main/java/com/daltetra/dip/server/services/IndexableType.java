/*
 * Each constant gives its index name from its own lowercased name and the same boost of 1. forName
 * maps a name given in any case back to its constant.
 */
package com.daltetra.dip.server.services;

/**
 * The kinds of documents of the catalog indexes.
 */
public enum IndexableType {
    ALL, PROJECT, DATASET, RECIPE, NOTEBOOK, INSIGHT, DASHBOARD, CHART, WEB_APP, REPORT, ANALYSIS, SAVED_MODEL,
    MODEL_EVALUATION_STORE, MODEL_COMPARISON, GENAI_EVALUATION_STORE, GENAI_COMPARISON, GEN_AI_MODEL, MANAGED_FOLDER,
    SCENARIO, ARTICLE, STATISTICS_WORKSHEET, FLOW_ZONE, LABELING_TASK, DATA_COLLECTION, KNOWLEDGE_BANK, PROMPT_STUDIO,
    AGENT, AGENT_TOOL, AGENT_REVIEW, DISCUSSION, CODE_STUDIO, LAMBDA_SERVICE, TABLE, COLUMN, MEANING, WORKSPACE,
    FEATURE_GROUP, FEATURE, DOC_PORTAL, PAGE, SEMANTIC_MODEL;

    /** The value of the {@code _type} field of this type's documents, e.g. "saved_model". */
    public String index() {
        return name().toLowerCase();
    }

    /** The score factor a search gives this type's documents. */
    public float boost() {
        // Every type returns 1, so no type is ranked above another by this factor.
        return 1f;
    }

    /** The type of that name, in any case; a bad argument for an unknown name. */
    public static IndexableType forName(String name) {
        // This is a linear scan over all constants. A null name never matches, since
        // equalsIgnoreCase(null) is false, so it ends in "Unknown type null".
        for (IndexableType t : values()) {
            if (t.name().equalsIgnoreCase(name)) return t;
        }
        throw new IllegalArgumentException("Unknown type " + name);
    }
}
