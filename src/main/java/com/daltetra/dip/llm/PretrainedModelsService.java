/*
 * Lists the LLMs a caller may query for a given purpose. It walks every connection, keeps the LLM
 * connections the caller may use, and turns each model allowed for the purpose into an enriched
 * ref.
 */
package com.daltetra.dip.llm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.security.AuthCtx;

/**
 * The LLMs a caller may query: the models of the LLM connections the caller may use, that serve the
 * purpose asked.
 */
@Service
public class PretrainedModelsService {
    @Autowired
    private ConnectionsDAO connectionsDAO;

    public static class AvailableLLMs {
        public List<EnrichedLLMStructuredRef> identifiers = new ArrayList<>();
    }

    /** Needs the caller's read transaction. */
    public AvailableLLMs listAvailableLLMs(AuthCtx authCtx, String projectKey, AbstractLLMConnection.LLMUsagePurpose purpose) {
        AvailableLLMs ret = new AvailableLLMs();
        // The result follows the order of the map the DAO returns, with connections first and then
        // the models within each.
        for (DSSConnection c : connectionsDAO.listUnsafe().values()) {
            if (!(c instanceof AbstractLLMConnection llmConnection) || !c.isUsableBy(authCtx)) continue;
            for (AbstractLLMConnection.LLMModelSettings m : llmConnection.getLLMConnectionParams().models) {
                if (!m.canBeUsedForPurpose(purpose)) continue;
                String id = LLMStructuredRef.encodeId(llmConnection, m.id);
                // The id is built and then decoded again, so the ref's type, connection and model
                // all come from the same string. A connection type that names no LLMType makes
                // decodeId throw, which ends the whole listing.
                ret.identifiers.add(EnrichedLLMStructuredRef.of(id, LLMStructuredRef.decodeId(id), c.getType()));
            }
        }
        return ret;
    }
}
