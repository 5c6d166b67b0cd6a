/*
 * Describes a connection that serves LLMs, holding the models it offers, connection-wide
 * guardrails and image-audit settings under llmParams. findModel looks up a model by exact id, and
 * getLLMModel turns a ref's model id into a handle, failing for ids the connection does not list.
 * Each model decides by its purposes list which uses it allows.
 */
package com.daltetra.dip.connections;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;

/**
 * A connection that serves LLMs: the models it offers, with what each may be used for and its price,
 * the guardrails that apply to all of them, and whether images sent or made are kept in a managed
 * folder. JSON: {@code "llmParams": {"models": [{"id": ..., "purposes": [...]}], ...}}.
 */
public abstract class AbstractLLMConnection extends RemoteServiceConnection {
    public enum LLMUsagePurpose { GENERIC_COMPLETION, TEXT_EMBEDDING_EXTRACTION, IMAGE_EMBEDDING_EXTRACTION, IMAGE_GENERATION, RERANKING }

    public static class LLMModelSettings {
        public String id;
        /** What the model may be used for; completion when none is given. */
        public List<LLMUsagePurpose> purposes = new ArrayList<>();
        /** Price in USD of 1000 tokens, for cost reports. */
        public double promptCostPer1KTokens;
        public double completionCostPer1KTokens;
        /** Guardrails of this model only, after those of the connection. */
        public GuardrailsPipelineSettings guardrails;

        public boolean canBeUsedForPurpose(LLMUsagePurpose purpose) {
            // A null or empty purpose list allows completion only. For example, purposes
            // [TEXT_EMBEDDING_EXTRACTION] allows embedding and refuses completion, and an empty
            // list allows GENERIC_COMPLETION and refuses every other purpose.
            return purposes == null || purposes.isEmpty() ? purpose == LLMUsagePurpose.GENERIC_COMPLETION : purposes.contains(purpose);
        }
    }

    public static class LLMConnectionParams {
        public List<LLMModelSettings> models = new ArrayList<>();
        public GuardrailsPipelineSettings guardrails;
        /** Keep the images of queries and generations in the managed folder {@code KEY.id}. */
        public boolean storeImages;
        /**
         * The folder that keeps query and generation images when storeImages is on.
         */
        public String imageAuditManagedFolderRef;
    }

    /** A model of the connection, as a ref names it. */
    public static class ConnectionModelHandle {
        private final LLMModelSettings model;

        /**
         * Package-private, so handles are made within this package, as getLLMModel does after
         * checking the model exists.
         */
        ConnectionModelHandle(LLMModelSettings model) {
            this.model = model;
        }

        public LLMModelSettings getModel() {
            return model;
        }
    }

    public LLMConnectionParams llmParams = new LLMConnectionParams();

    protected AbstractLLMConnection(String type) {
        super(type);
    }

    public LLMConnectionParams getLLMConnectionParams() {
        return llmParams;
    }

    public LLMModelSettings findModel(String modelId) {
        // Returns the first model whose id equals the given one, or null when none matches. With
        // duplicate ids, list order decides.
        return llmParams.models.stream().filter(m -> m.id.equals(modelId)).findFirst().orElse(null);
    }

    /** The model the ref names; fails when the connection has no such model. */
    public ConnectionModelHandle getLLMModel(LLMStructuredRef ref) {
        LLMModelSettings m = findModel(ref.modelId);
        // Unlike findModel, an unknown model is an error here, and the message names both the
        // connection and the missing model id.
        if (m == null) throw new IllegalArgumentException("Unknown LLM: connection " + name + " has no model " + ref.modelId);
        return new ConnectionModelHandle(m);
    }
}
