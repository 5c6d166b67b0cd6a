/*
 * Lets an agent search a knowledge bank named by the tool's knowledgeBankRef parameter, resolved
 * against the tool's own project. Each run loads the bank's definition in a short read
 * transaction. It then hands the query and all tool parameters to
 * AgentToolsCRUDService.searchKnowledgeBank under the caller's AuthCtx, and passes the search
 * output on unchanged.
 */
package com.daltetra.dip.agents.tools;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonObject;

/**
 * Searches a knowledge bank ({@code params.knowledgeBankRef}) for the documents closest to the input's
 * {@code searchQuery}, at most {@code params.maxDocuments}.
 */
public class KnowledgeBankSearchTool extends AgentToolMeta {
    @Override
    public String getType() {
        return "KnowledgeBankSearch";
    }

    @Override
    protected String getDefaultDescription(AgentTool tool) {
        return "Searches the knowledge bank " + param(tool, "knowledgeBankRef") + " for the documents closest to a query";
    }

    @Override
    protected JsonObject getInputSchema(AgentTool tool) {
        return stringsSchema("searchQuery");
    }

    @Override
    public void validate(AgentTool tool) {
        requireParam(tool, "knowledgeBankRef");
    }

    @Override
    public void checkAccessDependency(AuthCtx authCtx, AgentTool tool) throws DKUSecurityException {
        // The ref is resolved with AnyLoc.resolveSmart and tool.projectKey exactly as run resolves
        // it, so the bank whose read/use access is checked is the same bank that gets searched.
        SpringUtils.getBean(ProjectsService.class).failIfNoRetrievableKnowledgeReadUseAccess(authCtx,
                AnyLoc.resolveSmart(tool.projectKey, requireParam(tool, "knowledgeBankRef")), tool.projectKey);
    }

    @Override
    public AgentToolRunner buildRunner(AuthCtx authCtx, String contextProjectKey, AgentTool tool) {
        return new AgentToolRunner() {
            @Override
            public AgentToolOutput run(AgentToolInput input) throws Exception {
                RetrievableKnowledge rk;
                // The transaction covers only loading the definition; it is closed before the
                // search starts, so the search runs outside it.
                try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                    rk = SpringUtils.getBean(RetrievableKnowledgeDAO.class).getMandatory(AnyLoc.resolveSmart(tool.projectKey, requireParam(tool, "knowledgeBankRef")));
                }
                AgentToolsCRUDService.ToolQuickTestResponse r = SpringUtils.getBean(AgentToolsCRUDService.class)
                        .searchKnowledgeBank(authCtx, rk, getString(input, "searchQuery"), tool.params);
                // A failed search becomes an exception naming the bank's full id, instead of an
                // empty output.
                if (r.error != null) throw new IllegalStateException("Search of knowledge bank " + rk.getFullId() + " failed: " + r.error.message);
                AgentToolOutput out = new AgentToolOutput();
                out.output = r.response.output;
                return out;
            }
        };
    }
}
