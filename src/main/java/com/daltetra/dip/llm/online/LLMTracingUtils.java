/*
 * Sums the token counts and estimated cost of a whole trace tree by a depth-first walk.
 */
package com.daltetra.dip.llm.online;

/**
 * Reading traces of LLM-mesh calls.
 */
public class LLMTracingUtils {
    /** The usage reported by the span and all its sub-spans. */
    public static LLMClient.UsageMetadata getTotalUsage(LLMClient.LLMMeshTraceSpan span) {
        LLMClient.UsageMetadata total = new LLMClient.UsageMetadata();
        addUsage(span, total);
        return total;
    }

    private static void addUsage(LLMClient.LLMMeshTraceSpan span, LLMClient.UsageMetadata total) {
        // A null span adds nothing, and a span without usage still has its children walked: a
        // parent with 10 prompt tokens and a child with 5 give 15.
        if (span == null) return;
        if (span.usageMetadata != null) {
            total.add(span.usageMetadata.promptTokens, span.usageMetadata.completionTokens, span.usageMetadata.estimatedCost);
        }
        for (LLMClient.LLMMeshTraceSpan child : span.children) addUsage(child, total);
    }
}
