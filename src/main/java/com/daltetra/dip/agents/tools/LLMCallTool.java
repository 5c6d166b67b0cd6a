/*
 * Lets an agent put one question to an LLM of the mesh. validate decodes llmId, so a malformed id
 * is refused there; run decodes it again at each call. A run builds a chat of an optional system
 * message plus the question, sends it through a mesh client opened for the caller and the context
 * project, and returns the answer text with the call's trace.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

/**
 * Asks an LLM of the mesh ({@code params.llmId}) the input's {@code question}, after the tool's
 * {@code params.systemPrompt} if any; answers its text.
 */
public class LLMCallTool extends AgentToolMeta {
    @Override
    public String getType() {
        return "LLMCall";
    }

    @Override
    protected String getDefaultDescription(AgentTool tool) {
        return "Asks the LLM " + param(tool, "llmId") + " a question";
    }

    @Override
    protected JsonObject getInputSchema(AgentTool tool) {
        return stringsSchema("question");
    }

    @Override
    public void validate(AgentTool tool) {
        LLMStructuredRef.decodeId(requireParam(tool, "llmId"));
    }

    @Override
    public void checkAccessDependency(AuthCtx authCtx, AgentTool tool) throws DKUSecurityException {
        // The LLM mesh checks the use of the LLM's connection when the tool runs
    }

    @Override
    public AgentToolRunner buildRunner(AuthCtx authCtx, String contextProjectKey, AgentTool tool) {
        return new AgentToolRunner() {
            @Override
            public AgentToolOutput run(AgentToolInput input) throws Exception {
                LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
                String systemPrompt = param(tool, "systemPrompt");
                // The system message goes first, before the question, and only when param gives a
                // non-null value.
                if (systemPrompt != null) query.messages.add(new LLMClient.ChatMessage("system", systemPrompt));
                query.messages.add(new LLMClient.ChatMessage("user", getString(input, "question")));
                LLMClient.SimpleCompletionResponseOrError resp;
                // The client serves exactly one completion and is closed as soon as it returns;
                // default CompletionSettings are used, so no output limit is set here.
                try (LLMMeshClient client = LLMMeshClientFactory.get(authCtx, contextProjectKey, LLMStructuredRef.decodeId(requireParam(tool, "llmId")), null, null, 1)) {
                    resp = client.completeQuery(query, new LLMClient.CompletionSettings());
                }
                // The response reports failure through ok and errorMessage; the check turns that
                // into an exception, so a failed call never yields an empty answer.
                if (!resp.ok) throw new IllegalStateException("The LLM failed: " + resp.errorMessage);
                JsonObject output = new JsonObject();
                output.addProperty("answer", resp.text);
                AgentToolOutput out = new AgentToolOutput();
                out.output = output;
                // The mesh call's trace travels in the output alongside the answer object.
                out.trace = resp.trace;
                return out;
            }
        };
    }
}
