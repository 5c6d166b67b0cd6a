/*
 * A data record of one usage report, written whole as JSON by the reporting service, which fills
 * context when it is unset and always sets reportedAt.
 */
package com.daltetra.dip.resourceusage;

import java.util.ArrayList;
import java.util.List;

/**
 * The resources one piece of work used, reported once it is done: for LLM queries, how many, their
 * tokens and estimated cost.
 */
public class ComputeResourceUsage {
    public enum LLMUsageType { COMPLETION, TEXT_EMBEDDING_EXTRACTION, IMAGE_EMBEDDING_EXTRACTION, MULTIMODAL_EMBEDDING_EXTRACTION, IMAGE_GENERATION, RERANKING }

    public static class LLMUsage {
        public String llmId;
        public String connection;
        public LLMUsageType usageType;
        public int totalQueries;
        public int cacheMissQueries;
        public int promptTokens;
        public int completionTokens;
        public double estimatedCostUSD;
    }

    public ComputeResourceUsageContext context;
    /**
     * Created empty, so a report of work with no LLM queries still carries zero counts.
     */
    public LLMUsage llmUsage = new LLMUsage();
    /** Cost-allocation tags of the work. */
    public List<String> allocationTags = new ArrayList<>();
    public long reportedAt;
}
