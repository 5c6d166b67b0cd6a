/*
 * Runs queries through the guardrails of the LLM mesh on top of an LLMClient, and records a trace
 * for each one. A completion goes through three child spans of one trace, in order: query
 * guardrails, the LLM call, then response guardrails, and both guardrail steps share one context.
 * Embeddings check each input text and send only the ones that pass, in a single batch, while
 * reranking goes to the LLM with no guardrails. close() shuts the guardrails runner and then the
 * wrapped client, which owns any cleanup of its own, such as revoking an agent's ticket.
 */
package com.daltetra.dip.llm.online;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;

/**
 * Queries one LLM through the LLM mesh: each query passes the guardrails before it is sent and its
 * answer after; a refused one gets a refusal (error type REFUSAL) and is not sent. Answers come one per
 * query, in the order of the queries, each with its trace.
 */
public class LLMMeshClient implements AutoCloseable {
    /**
     * Owned by this object and closed in close().
     */
    private final LLMClient client;
    private final GuardrailsPipelineRunner guardrails;
    /**
     * May be null; each completion's trace is then a new root span instead of a child of this one.
     */
    private final LLMClient.LLMMeshTraceSpan parentTrace;

    LLMMeshClient(LLMClient client, AuthCtx authCtx, String projectKey, GuardrailsPipelineSettings guardrailsSettings, LLMClient.LLMMeshTraceSpan parentTrace) {
        this.client = client;
        this.guardrails = new GuardrailsPipelineRunner(authCtx, projectKey, guardrailsSettings);
        this.parentTrace = parentTrace;
    }

    public EnrichedLLMStructuredRef getEnrichedRef() {
        return client.getEnrichedRef();
    }

    public AbstractLLMConnection getConnection() {
        return client.getConnection();
    }

    public void throwIfBadImageAuditFolder() {
        client.throwIfBadImageAuditFolder();
    }

    private LLMClient.LLMMeshTraceSpan span(String name) {
        return parentTrace == null ? LLMClient.LLMMeshTraceSpan.start(name) : parentTrace.withChildSpan(name);
    }

    public LLMClient.SimpleCompletionResponseOrError completeQuery(LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings) throws InterruptedException {
        // A single context is shared by the query and response guardrail steps, so the response
        // step can use state that the query step left behind.
        GuardrailRunner.GuardrailContext context = new GuardrailRunner.GuardrailContext();
        try (LLMClient.LLMMeshTraceSpan trace = span("DKU_LLM_MESH_COMPLETION_QUERY")) {
            LLMClient.SimpleCompletionResponseOrError resp;
            try (LLMClient.LLMMeshTraceSpan s = trace.withChildSpan("DKU_LLM_MESH_QUERY_ENFORCEMENT")) {
                GuardrailRunner.CompletionQueryGuardrailResponse g = guardrails.processCompletionQuery(context, query, s, getEnrichedRef());
                // A refused query leaves resp set, which skips the LLM call; its trace then holds
                // only the enforcement span and no token usage.
                if (g.action == GuardrailRunner.Action.FAIL) resp = LLMClient.SimpleCompletionResponseOrError.refusal(g.message);
                else resp = null;
            }
            if (resp == null) {
                try (LLMClient.LLMMeshTraceSpan s = trace.withChildSpan("DKU_LLM_MESH_LLM_CALL")) {
                    resp = client.complete(query, settings);
                    // The provider's own trace is attached below the LLM call span, and its token
                    // counts and estimated cost are stored on that span for the totals.
                    if (resp.trace != null) s.children.add(resp.trace);
                    s.usageMetadata = new LLMClient.UsageMetadata();
                    s.usageMetadata.add(resp.promptTokens, resp.completionTokens, resp.estimatedCost);
                }
                // A failed call skips the response guardrails and is returned as it is.
                if (resp.ok) {
                    try (LLMClient.LLMMeshTraceSpan s = trace.withChildSpan("DKU_LLM_MESH_RESPONSE_ENFORCEMENT")) {
                        GuardrailRunner.CompletionResponseGuardrailResponse g = guardrails.processCompletionResponse(context, query, resp, s);
                        if (g.action == GuardrailRunner.Action.FAIL) {
                            LLMClient.SimpleCompletionResponseOrError refusal = LLMClient.SimpleCompletionResponseOrError.refusal(g.message);
                            // Token counts are copied onto the refusal because the tokens were
                            // spent. The cost stays on the LLM call span, so the total usage still
                            // includes it.
                            refusal.promptTokens = resp.promptTokens;
                            refusal.completionTokens = resp.completionTokens;
                            refusal.totalTokens = resp.totalTokens;
                            resp = refusal;
                        }
                    }
                }
            }
            // The whole trace is attached, and total usage is summed from it, while the trace span
            // is still open.
            resp.trace = trace;
            resp.totalUsage = LLMTracingUtils.getTotalUsage(trace);
            return resp;
        }
    }

    public List<LLMClient.SimpleCompletionResponseOrError> completeQueries(List<LLMClient.SingleCompletionQuery> queries, LLMClient.CompletionSettings settings) throws InterruptedException {
        List<LLMClient.SimpleCompletionResponseOrError> ret = new ArrayList<>(queries.size());
        // Queries run one after another, each with its own trace and guardrail context; an empty
        // list returns an empty list and makes no call.
        for (LLMClient.SingleCompletionQuery q : queries) ret.add(completeQuery(q, settings));
        return ret;
    }

    /** Embeddings, one per query in order; a text refused by the guardrails gets a refusal message. */
    public List<LLMClient.SimpleEmbeddingResponseOrError> embedQueries(List<LLMClient.EmbeddingQuery> queries, LLMClient.EmbeddingSettings settings) throws InterruptedException {
        List<LLMClient.EmbeddingQuery> sent = new ArrayList<>();
        List<String> refusals = new ArrayList<>();
        for (LLMClient.EmbeddingQuery q : queries) {
            // The guardrails check queries, so each text is wrapped as a single user message, with
            // a fresh context and no trace span.
            LLMClient.SingleCompletionQuery asQuery = new LLMClient.SingleCompletionQuery();
            asQuery.messages.add(new LLMClient.ChatMessage("user", q.text));
            // Only the input texts are checked; embedding results go back without a response
            // check.
            GuardrailRunner.CompletionQueryGuardrailResponse g = guardrails.processCompletionQuery(new GuardrailRunner.GuardrailContext(), asQuery, null, getEnrichedRef());
            refusals.add(g.action == GuardrailRunner.Action.FAIL ? g.message : null);
            if (g.action != GuardrailRunner.Action.FAIL) sent.add(q);
        }
        // The texts that passed go out in one batch, and the LLM is not called when every text was
        // refused.
        List<LLMClient.SimpleEmbeddingResponseOrError> answers = sent.isEmpty() ? new ArrayList<>() : client.embed(sent, settings);
        List<LLMClient.SimpleEmbeddingResponseOrError> ret = new ArrayList<>();
        // Refusals and answers are merged in the original order. For A, B and C with B refused,
        // [A, C] is sent, answers [a, c] come back, and the result is [a, refusal of B, c]. This
        // relies on embed() returning one answer per text sent, in the same order.
        int next = 0;
        for (String refusal : refusals) {
            if (refusal == null) {
                ret.add(answers.get(next++));
            } else {
                LLMClient.SimpleEmbeddingResponseOrError r = new LLMClient.SimpleEmbeddingResponseOrError();
                r.errorMessage = refusal;
                ret.add(r);
            }
        }
        return ret;
    }

    public List<LLMClient.SingleRerankingResponseOrError> rerankQueries(List<LLMClient.SingleRerankingQuery> queries, LLMClient.RerankingSettings settings) throws InterruptedException {
        List<LLMClient.SingleRerankingResponseOrError> ret = new ArrayList<>();
        // Reranking queries are sent one at a time, with no guardrails.
        for (LLMClient.SingleRerankingQuery q : queries) ret.add(client.rerank(q, settings));
        return ret;
    }

    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType) {
        return client.getTotalCRU(usageType, getEnrichedRef());
    }

    @Override
    public void close() {
        // The guardrails are closed first, and then the wrapped client, which runs its own close
        // actions.
        guardrails.close();
        client.close();
    }
}
