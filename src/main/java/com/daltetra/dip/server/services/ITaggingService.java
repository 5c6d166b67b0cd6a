/*
 * Holds only the TaggableType enum. Each constant derives its display text from its own name, and
 * WORKSPACE is the single constant marked as fake, which assertNotFakeType turns into an
 * IllegalArgumentException.
 */
package com.daltetra.dip.server.services;

/**
 * The tagging of objects, and the types of objects that can be tagged.
 */
public interface ITaggingService {
    enum TaggableType {
        PROJECT, DATASET, RECIPE, MANAGED_FOLDER, SAVED_MODEL, MODEL_EVALUATION_STORE, MODEL_COMPARISON, STREAMING_ENDPOINT, ANALYSIS,
        FLOW_ZONE, DASHBOARD, INSIGHT, ARTICLE, JUPYTER_NOTEBOOK, SQL_NOTEBOOK, SEARCH_NOTEBOOK,
        STATISTICS_WORKSHEET, LAMBDA_SERVICE, LABELING_TASK, RETRIEVABLE_KNOWLEDGE, AGENT_TOOL, AGENT_REVIEW,
        PROMPT_STUDIO, CODE_STUDIO, CODE_STUDIO_TEMPLATE, DATA_COLLECTION, API_DEPLOYER_SERVICE,
        API_DEPLOYER_INFRA, API_DEPLOYER_DEPLOYMENT, PROJECT_DEPLOYER_PROJECT, PROJECT_DEPLOYER_INFRA,
        PROJECT_DEPLOYER_DEPLOYMENT, WEB_APP, REPORT, SCENARIO, SEMANTIC_MODEL, WORKSPACE;

        /** The type as users read it: "lambda service" for LAMBDA_SERVICE. */
        public String toHumanReadableString() {
            // Lowercasing the name and replacing underscores gives, for example, "managed folder"
            // for MANAGED_FOLDER.
            return name().toLowerCase().replace('_', ' ');
        }

        /** Whether the type only names a kind of reference, with no object users tag: a workspace (its discussions). */
        public boolean isFakeType() {
            return this == WORKSPACE;
        }

        public void assertNotFakeType() {
            // For WORKSPACE, the message reads "Not a real object type: WORKSPACE"; every other
            // constant passes.
            if (isFakeType()) throw new IllegalArgumentException("Not a real object type: " + this);
        }
    }
}
