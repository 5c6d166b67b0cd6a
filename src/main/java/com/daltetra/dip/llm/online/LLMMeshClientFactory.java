/*
 * Builds the mesh client a caller uses for one LLM. A permission check on the LLM's connection
 * runs first. Then a plain LLMClient is opened for the ref and wrapped with the caller's
 * guardrails and parent trace.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * Opens LLM-mesh clients.
 */
public class LLMMeshClientFactory {
    /**
     * A client on the LLM, running the given guardrails (none when null); its traces go under the
     * parent trace when one is given. Fails (403) when the caller may not use the LLM's connection. {@code expectedQueries} is how many queries the caller will send.
     */
    public static LLMMeshClient get(AuthCtx authCtx, String projectKey, LLMStructuredRef llmRef, GuardrailsPipelineSettings guardrails,
                                    LLMClient.LLMMeshTraceSpan parentTrace, int expectedQueries) throws DKUSecurityException {
        // Refs without a connection skip the check. The fetched connection is discarded: the
        // lookup matters only for the exception it raises. Its read transaction closes before the
        // client is built.
        if (llmRef.connection != null) {
            try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                SpringUtils.getBean(ConnectionsDAO.class).getConnection(authCtx, llmRef.connection);
            }
        }
        return new LLMMeshClient(LLMClientFactory.get(authCtx, projectKey, llmRef), authCtx, projectKey, guardrails, parentTrace);
    }
}
