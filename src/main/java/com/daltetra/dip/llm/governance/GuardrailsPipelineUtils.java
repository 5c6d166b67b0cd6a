/*
 * Builds the guardrail list for an LLM reference by reading its connection inside a read
 * transaction. It puts the connection's guardrails first and those of the referenced model after
 * them, each step a concatenation into fresh settings. Order matters because the pipeline runner
 * stops at the first refusal.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * Where the guardrails of a query come from: its LLM's connection, then the model, then the query.
 */
public class GuardrailsPipelineUtils {
    /** The guardrails of the connection followed by those of the model; empty for LLMs with no connection, or whose connection does not exist. */
    public static GuardrailsPipelineSettings getConnectionAndLLMLevelSettings(AuthCtx authCtx, String projectKey, LLMStructuredRef llmRef) throws DKUSecurityException {
        GuardrailsPipelineSettings ret = new GuardrailsPipelineSettings();
        if (llmRef.connection == null) return ret;
        DSSConnection c;
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            c = SpringUtils.getBean(ConnectionsDAO.class).getConnection(authCtx, llmRef.connection);
        }
        // A null connection, or one that is not an LLM connection, fails this test and leaves the
        // settings empty.
        if (c instanceof AbstractLLMConnection llmConnection) {
            ret = mergeEnforcementSettings(ret, llmConnection.getLLMConnectionParams().guardrails);
            AbstractLLMConnection.LLMModelSettings model = llmConnection.findModel(llmRef.modelId);
            // A model id that the connection does not list leaves only the connection's
            // guardrails.
            if (model != null) ret = mergeEnforcementSettings(ret, model.guardrails);
        }
        return ret;
    }

    /** The guardrails of both, the first ones first; neither is changed. */
    public static GuardrailsPipelineSettings mergeEnforcementSettings(GuardrailsPipelineSettings first, GuardrailsPipelineSettings then) {
        GuardrailsPipelineSettings ret = new GuardrailsPipelineSettings();
        // Only the list is new: the GuardrailSettings entries themselves are shared with the
        // inputs.
        if (first != null && first.guardrails != null) ret.guardrails.addAll(first.guardrails);
        if (then != null && then.guardrails != null) ret.guardrails.addAll(then.guardrails);
        return ret;
    }
}
