/*
 * Copies the allocation tags of an LLM query onto a resource-usage record.
 */
package com.daltetra.dip.llm;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;

/**
 * Cost-allocation tags of LLM queries, carried into their usage reports.
 */
public class LLMAllocationTagsUtils {
    public static void addAllocationTagsToCRU(LLMClient.SingleCompletionQuery query, ComputeResourceUsage cru) {
        if (query == null || query.allocationTags == null) return;
        for (String tag : query.allocationTags) {
            // Skips null tags and tags already present, so a second call adds nothing and the
            // order of first appearance is kept. A null query or null tag list does nothing.
            if (tag != null && !cru.allocationTags.contains(tag)) cru.allocationTags.add(tag);
        }
    }
}
