package com.daltetra.dip.llm;

import java.util.List;

import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.audit.AuditTrailService;

/**
 * Audit events of LLM queries: which LLM, through which connection, what came back and what it cost.
 * The texts of queries and answers are not written, only their sizes.
 */
public class LLMAuditHelper {
    private static AuditTrailService.EmittableAuditObj base(AuditTrailService audit, String msgType, LLMStructuredRef ref, AbstractLLMConnection connection) {
        return audit.generic(msgType)
                .with("llmId", ref instanceof EnrichedLLMStructuredRef e ? e.id : null)
                .with("llmType", ref.type)
                .with("modelId", ref.modelId)
                .with("connection", connection == null ? null : connection.name);
    }

    /** One event per tool output the query hands back to the model, naming the call it answers. */
    public static void emitToolValidationAuditsIfNeeded(AuditTrailService audit, LLMStructuredRef ref, AbstractLLMConnection connection, LLMClient.SingleCompletionQuery query) {
        if (query == null) return;
        for (LLMClient.ChatMessage m : query.messages) {
            if (m == null || m.toolOutputs == null) continue;
            for (LLMClient.ToolOutput o : m.toolOutputs) {
                base(audit, "llm-tool-output", ref, connection).with("callId", o.callId)
                        .with("outputLength", o.output == null ? 0 : o.output.length()).emit();
            }
        }
    }

    /** One event for a direct invocation of an agent tool that answers a tool call of an LLM (its context names the call). */
    public static void emitToolValidationAuditIfNeeded(AuditTrailService audit, String projectKey, String toolId, AgentToolRunner.AgentToolInput input) {
        if (input == null || input.context == null || !input.context.has("toolCallId")) return;
        audit.generic("agent-tool-call-validation").with("projectKey", projectKey).with("agentToolId", toolId)
                .with("callId", input.context.get("toolCallId").getAsString()).emit();
    }

    public static void emitLLMCompletionAuditFromBackendIfNeeded(AuditTrailService audit, EnrichedLLMStructuredRef ref, AbstractLLMConnection connection,
                                                                 LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response,
                                                                 List<String> savedImagePaths) {
        base(audit, "llm-completion", ref, connection)
                .with("messages", query.messages.size())
                .with("ok", response.ok)
                .with("errorType", response.errorType)
                .with("answerLength", response.text == null ? 0 : response.text.length())
                .with("toolCalls", response.toolCalls == null ? 0 : response.toolCalls.size())
                .with("promptTokens", response.promptTokens)
                .with("completionTokens", response.completionTokens)
                .with("estimatedCost", response.estimatedCost)
                .with("images", savedImagePaths)
                .emit();
    }

    public static void emitLLMEmbeddingAudit(AuditTrailService audit, EnrichedLLMStructuredRef ref, AbstractLLMConnection connection,
                                             ComputeResourceUsage.LLMUsageType usageType, String text, LLMClient.SimpleEmbeddingResponseOrError response) {
        base(audit, "llm-embedding", ref, connection)
                .with("usageType", usageType)
                .with("textLength", text == null ? 0 : text.length())
                .with("ok", response.ok)
                .with("dimensions", response.embedding == null ? 0 : response.embedding.length)
                .emit();
    }

    public static void emitLLMImageGenerationAudit(AuditTrailService audit, EnrichedLLMStructuredRef ref, AbstractLLMConnection connection,
                                                   LLMClient.ImageGenerationQuery query, LLMClient.ImageGenerationResponseOrError response,
                                                   String originalImagePath, List<String> outputImagePaths) {
        base(audit, "llm-image-generation", ref, connection)
                .with("promptLength", query.prompt == null ? 0 : query.prompt.length())
                .with("ok", response.ok)
                .with("errorType", response.errorType)
                .with("images", response.images.size())
                .with("originalImagePath", originalImagePath)
                .with("outputImagePaths", outputImagePaths)
                .emit();
    }

    public static void emitLLMRerankingAuditFromBackendIfNeeded(AuditTrailService audit, EnrichedLLMStructuredRef ref, AbstractLLMConnection connection,
                                                                LLMClient.SingleRerankingQuery query) {
        base(audit, "llm-reranking", ref, connection).with("documents", query.documents.size()).emit();
    }
}
