/*
 * Builds its runner list once from the merged settings. Each process method wraps the query or
 * answer in its typed response and hands the text to run. run walks the runners in settings order,
 * appends every finding to the shared context and fills in the action, message and audit data. A
 * caller reads the action of the returned response and can turn a FAIL into an exception with
 * toException.
 */
package com.daltetra.dip.llm.governance;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Runs the enabled guardrails of a pipeline on a query or an answer: the first that refuses makes
 * the whole pipeline fail; findings only recorded make it pass with their audit data. Texts only are
 * checked: image queries pass on their prompt, generated images always pass.
 */
public class GuardrailsPipelineRunner implements AutoCloseable {
    static DKULogger logger = DKULogger.getLogger("dku.llm.guardrails");

    /**
     * Holds enabled entries only, in settings order. It is empty when no settings were given, and
     * then every process method returns PASS.
     */
    private final List<GuardrailRunner> runners = new ArrayList<>();

    /** Null settings (a bypassing caller) run no guardrail. */
    public GuardrailsPipelineRunner(AuthCtx authCtx, String projectKey, GuardrailsPipelineSettings settings) {
        if (settings == null || settings.guardrails == null) return;
        for (GuardrailsPipelineSettings.GuardrailSettings s : settings.guardrails) {
            // GuardrailRunner.build throws for an unknown type, so one bad entry makes the whole
            // pipeline fail to construct.
            if (s != null && s.enabled) runners.add(GuardrailRunner.build(s));
        }
    }

    private <T extends GuardrailRunner.GuardrailResponse> T run(GuardrailRunner.GuardrailContext context, String text, boolean isQuery,
                                                                 LLMClient.LLMMeshTraceSpan span, T ret) {
        // Audit findings accumulate and the loop goes on, while the first refusal ends it. With
        // runners [A audits, B refuses, C], the response is FAIL with B's message and keeps A's
        // audit entry, and C never runs.
        for (GuardrailRunner r : runners) {
            GuardrailRunner.Finding f = r.check(text, isQuery);
            if (f == null) continue;
            context.findings.add(f.message);
            if (f.refuse) {
                logger.info("Guardrail " + r.type + " refused: " + f.message);
                ret.action = GuardrailRunner.Action.FAIL;
                ret.message = f.message;
                return ret;
            }
            JsonObject audit = new JsonObject();
            audit.addProperty("guardrail", r.type);
            audit.addProperty("message", f.message);
            // auditData stays null unless some guardrail only records, so a plain PASS carries
            // none.
            if (ret.auditData == null) ret.auditData = new JsonArray();
            ret.auditData.add(audit);
            ret.action = GuardrailRunner.Action.PASS_WITH_AUDIT;
        }
        return ret;
    }

    /**
     * Joins the texts of the non-null messages, each followed by a newline. A newline is neither
     * letter nor digit, so a term still matches as a whole word at the end of one message.
     */
    private static String textOf(LLMClient.SingleCompletionQuery query) {
        StringBuilder sb = new StringBuilder();
        for (LLMClient.ChatMessage m : query.messages) {
            if (m != null) sb.append(m.getText()).append('\n');
        }
        return sb.toString();
    }

    public GuardrailRunner.CompletionQueryGuardrailResponse processCompletionQuery(GuardrailRunner.GuardrailContext context, LLMClient.SingleCompletionQuery query,
                                                                                   LLMClient.LLMMeshTraceSpan span, EnrichedLLMStructuredRef llmRef) {
        GuardrailRunner.CompletionQueryGuardrailResponse ret = new GuardrailRunner.CompletionQueryGuardrailResponse();
        ret.query = query;
        return run(context, textOf(query), true, span, ret);
    }

    public GuardrailRunner.CompletionResponseGuardrailResponse processCompletionResponse(GuardrailRunner.GuardrailContext context, LLMClient.SingleCompletionQuery query,
                                                                                         LLMClient.SimpleCompletionResponseOrError response, LLMClient.LLMMeshTraceSpan span) {
        GuardrailRunner.CompletionResponseGuardrailResponse ret = new GuardrailRunner.CompletionResponseGuardrailResponse();
        ret.response = response;
        // A null answer text gets no finding from ForbiddenTerms, so such a response passes.
        return run(context, response.text, false, span, ret);
    }

    public GuardrailRunner.ImageGenerationQueryGuardrailResponse processImageGenerationQuery(GuardrailRunner.GuardrailContext context, LLMClient.ImageGenerationQuery query,
                                                                                             LLMClient.LLMMeshTraceSpan span, EnrichedLLMStructuredRef llmRef) {
        GuardrailRunner.ImageGenerationQueryGuardrailResponse ret = new GuardrailRunner.ImageGenerationQueryGuardrailResponse();
        ret.imageGenerationQuery = query;
        return run(context, query.prompt, true, span, ret);
    }

    public GuardrailRunner.ImageGenerationResponseGuardrailResponse processImageGenerationResponse(GuardrailRunner.GuardrailContext context, LLMClient.ImageGenerationQuery query,
                                                                                                   LLMClient.ImageGenerationResponseOrError response, LLMClient.LLMMeshTraceSpan span) {
        GuardrailRunner.ImageGenerationResponseGuardrailResponse ret = new GuardrailRunner.ImageGenerationResponseGuardrailResponse();
        ret.imageGenerationResponse = response;
        return ret;
    }

    @Override
    public void close() {
    }
}
