/*
 * Turns an LLM reference into an open LLMClient. get() checks for agents and retrieval-augmented
 * LLMs first, because neither goes through a connection. Otherwise the reference's connection
 * decides the endpoint, and with no connection the OpenAI-compatible base URL of the general
 * settings is used. The retrieval-augmented path calls get() again for its inner LLM, so that LLM
 * can be any kind this factory opens. Each client carries an enriched reference whose id names the
 * LLM: the encoded connection id, "openai:<model>", "agent:<id>" or
 * "retrieval-augmented-llm:<id>".
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.langchain.PythonLLMServerKernelPool;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

/**
 * Opens a client on the provider that serves an LLM: for {@code <type>:<connection>:<model>} LLMs, the
 * provider at the URL of the connection (which the caller must be allowed to use, and which must offer
 * the model); for {@code openai:<model>} LLMs, the OpenAI-compatible provider whose base URL is
 * {@code generativeAISettings.openAICompatibleBaseURL} in the general settings; for {@code agent:<savedModel>}
 * LLMs, the kernel of the agent's active version (woken up if needed), which runs the agent as the caller; for
 * {@code retrieval-augmented-llm:<savedModel>} LLMs, the LLM of the active version, given the knowledge bank's documents.
 */
public class LLMClientFactory {
    static DKULogger logger = DKULogger.getLogger("dku.llm.client");

    public static LLMClient get(AuthCtx authCtx, String projectKey, LLMStructuredRef llmRef) {
        if (llmRef.type == LLMStructuredRef.LLMType.AGENT) {
            return getAgentClient(authCtx, projectKey, llmRef);
        }
        if (llmRef.type == LLMStructuredRef.LLMType.RETRIEVAL_AUGMENTED_LLM) {
            return getRetrievalAugmentedClient(authCtx, projectKey, llmRef);
        }
        if (llmRef.connection != null) {
            DSSConnection c;
            // The connection is read inside a read transaction, and the transaction closes as soon
            // as the lookup is done, before any check or client is built.
            try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                c = SpringUtils.getBean(ConnectionsDAO.class).getConnectionUnsafeUnexpanded(authCtx, llmRef.connection);
            }
            // A null connection skips this permission check but still fails the next test, so an
            // unknown name gives "Unknown LLM" rather than a security error.
            if (c != null && !c.isUsableBy(authCtx)) throw new SecurityException("You may not use connection " + llmRef.connection);
            // The connection's type must equal the reference's type name, ignoring case, so a
            // connection of another kind that shares the name is refused here.
            if (!(c instanceof AbstractLLMConnection llmConnection) || !c.getType().equalsIgnoreCase(llmRef.type.name())) {
                throw new IllegalArgumentException("Unknown LLM: no " + llmRef.type.name().toLowerCase() + " LLM connection named " + llmRef.connection);
            }
            llmConnection.getLLMModel(llmRef);
            String id = LLMStructuredRef.encodeId(llmConnection, llmRef.modelId);
            logger.debugV("Opening LLM client on %s for %s in project %s", id, authCtx == null ? null : authCtx.getIdentifier(), projectKey);
            // URL and API key come from the connection's params, and the model id is passed
            // through unchanged.
            return new LLMClient(llmConnection.params.url, llmRef.modelId, llmConnection.params.apiKey, llmConnection,
                    EnrichedLLMStructuredRef.of(id, llmRef, c.getType()));
        }
        // With no connection in the reference, the query goes to the provider configured in the
        // general settings.
        GeneralSettingsDAO.GenerativeAISettings settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings;
        String baseURL = settings == null ? null : settings.openAICompatibleBaseURL;
        // Missing settings, a null URL and a blank URL all fail here, before any client is
        // created.
        if (baseURL == null || baseURL.isBlank()) {
            throw new IllegalStateException("No OpenAI-compatible LLM provider is configured (general settings: generativeAISettings.openAICompatibleBaseURL)");
        }
        logger.debugV("Opening LLM client on model %s of %s for %s in project %s", llmRef.modelId, baseURL,
                authCtx == null ? null : authCtx.getIdentifier(), projectKey);
        // This client has no API key and no connection; for model "m1" its id is "openai:m1".
        return new LLMClient(baseURL, llmRef.modelId, null, null, EnrichedLLMStructuredRef.of("openai:" + llmRef.modelId, llmRef, null));
    }

    /** A client searching the knowledge bank of the model's active version, then querying the version's LLM. */
    private static LLMClient getRetrievalAugmentedClient(AuthCtx authCtx, String projectKey, LLMStructuredRef llmRef) {
        // The saved model's id is resolved against the caller's project, so the model may sit in
        // another project, and loc.projectKey then gives that project.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, llmRef.savedModelSmartId);
        SavedModel.RetrievalAugmentedLLMSettings settings;
        RetrievableKnowledge rk;
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            SavedModel sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatoryUnsafe(loc);
            // Only the active version is read; if that version cannot be found, the lookup fails
            // with NotFoundException.
            settings = sm.getVersion(sm.activeVersion).map(v -> v.ragllmSettings)
                    .orElseThrow(() -> new NotFoundException("Retrieval-augmented LLM " + sm.getFullId() + " has no active version"));
            // The knowledge bank is resolved in the saved model's project, not in the caller's.
            rk = SpringUtils.getBean(RetrievableKnowledgeDAO.class).getMandatory(AnyLoc.resolveSmart(loc.projectKey, settings.knowledgeBankRef));
        }
        String id = "retrieval-augmented-llm:" + llmRef.savedModelSmartId;
        // The inner LLM is opened after the read transaction has closed, through a recursive get()
        // that runs in the saved model's project and uses the same auth context.
        return new RetrievalAugmentedLLMClient(authCtx, rk, settings.maxDocuments, get(authCtx, loc.projectKey, LLMStructuredRef.decodeId(settings.llmId)),
                EnrichedLLMStructuredRef.of(id, llmRef, null));
    }

    /**
     * A client on the agent's kernel, with an API ticket of the caller as its key: the kernel calls the
     * LLM mesh and the agent tools back with it. Closing the client revokes the ticket.
     */
    private static LLMClient getAgentClient(AuthCtx authCtx, String projectKey, LLMStructuredRef llmRef) {
        // The pool returns the URL of the agent's kernel.
        String url = SpringUtils.getBean(PythonLLMServerKernelPool.class).getAgentKernelURL(authCtx, projectKey, llmRef.savedModelSmartId);
        APITicketService tickets = SpringUtils.getBean(APITicketService.class);
        // The ticket is created for this caller and this reference. Its secret becomes the
        // client's API key, so the kernel acts with the caller's rights.
        APITicketService.Ticket ticket = tickets.createTicket(authCtx, "Query of agent " + llmRef.savedModelSmartId, llmRef);
        String id = "agent:" + llmRef.savedModelSmartId;
        logger.debugV("Opening agent client on %s (%s) for %s in project %s", id, url, authCtx == null ? null : authCtx.getIdentifier(), projectKey);
        LLMClient client = new LLMClient(url, llmRef.savedModelSmartId, ticket.getSecret(), null, EnrichedLLMStructuredRef.of(id, llmRef, null));
        // Revocation is tied to close(), so the ticket lives only as long as the client does.
        client.onClose = () -> tickets.revokeTicket(ticket);
        return client;
    }
}
