/*
 * Wraps an LLMClient so one completion is checked by the guardrails, streamed chunk by chunk to an
 * emitter and gathered into a single response. streamComplete fixes the order: guardrails on the
 * query, then initSuccess, then every provider chunk, then the footer. The guardrails runner built
 * from the settings belongs to this client and is released by close.
 */
package com.daltetra.dip.llm.online;

import java.io.IOException;

import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.utils.IStreamingChunkEmitter;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;

/**
 * Streams one completion through the LLM mesh: the query passes the guardrails first (a refused one
 * is not sent, and nothing is streamed); then each chunk goes to the emitter as the provider sends it,
 * and the footer last. The result tells the outcome, with the whole text.
 */
public class LLMMeshStreamClient implements AutoCloseable {
    private final LLMClient client;
    private final EnrichedLLMStructuredRef enrichedRef;
    private final GuardrailsPipelineRunner guardrails;
    private final IStreamingChunkEmitter emitter;

    public LLMMeshStreamClient(LLMClient client, AuthCtx authCtx, String projectKey, EnrichedLLMStructuredRef enrichedRef,
                               GuardrailsPipelineSettings guardrailsSettings, IStreamingChunkEmitter emitter) {
        this.client = client;
        this.enrichedRef = enrichedRef;
        // Owned by this client: close() releases it, so the client belongs in a try-with-resources
        // block.
        this.guardrails = new GuardrailsPipelineRunner(authCtx, projectKey, guardrailsSettings);
        this.emitter = emitter;
    }

    public LLMClient.SimpleCompletionResponseOrError streamComplete(LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings) throws Exception {
        GuardrailRunner.CompletionQueryGuardrailResponse g = guardrails.processCompletionQuery(new GuardrailRunner.GuardrailContext(), query, null, enrichedRef);
        // A refused query returns before initSuccess, so the emitter receives nothing at all and
        // the caller decides how to report the refusal message.
        if (g.action == GuardrailRunner.Action.FAIL) return LLMClient.SimpleCompletionResponseOrError.refusal(g.message);
        emitter.initSuccess();
        StringBuilder text = new StringBuilder();
        // A one-element array is used because the chunk consumer cannot throw checked exceptions
        // and can only write to an effectively final holder. It keeps the first emitter failure.
        // Later chunks are then ignored, text included, while the provider stream runs to its end.
        Exception[] emitFailure = new Exception[1];
        LLMClient.StreamedCompletionResponseFooter footer;
        try {
            footer = client.streamComplete(query, settings, chunk -> {
                if (emitFailure[0] != null) return;
                if (chunk.text != null) text.append(chunk.text);
                try {
                    emitter.emitCompletionChunk(chunk);
                } catch (Exception e) {
                    emitFailure[0] = e;
                }
            });
        } catch (IOException e) {
            // Only an IOException from the provider becomes an error response, and by then
            // initSuccess has already been sent to the emitter.
            return LLMClient.SimpleCompletionResponseOrError.error(e.getMessage());
        }
        // The stored emitter failure is rethrown once the stream has ended, so no footer is
        // emitted and no response is built.
        if (emitFailure[0] != null) throw emitFailure[0];
        emitter.emitCompletionFooter(footer);
        LLMClient.SimpleCompletionResponseOrError ret = new LLMClient.SimpleCompletionResponseOrError();
        ret.ok = true;
        ret.text = text.toString();
        ret.finishReason = footer.finishReason;
        ret.promptTokens = footer.promptTokens;
        ret.completionTokens = footer.completionTokens;
        ret.totalTokens = footer.totalTokens;
        ret.estimatedCost = footer.estimatedCost;
        ret.totalUsage = footer.totalUsage;
        return ret;
    }

    public ComputeResourceUsage getTotalCRU() {
        return client.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION, enrichedRef);
    }

    @Override
    public void close() {
        guardrails.close();
    }
}
