/*
 * Writes descriptions of a dataset with an LLM, as a background task. startExplainingDataset
 * parses the options on the caller's thread, so malformed options fail at once, then hands explain
 * to FutureService. explain reads the LLM id from the general settings and builds one text about
 * the dataset's name, storage, description and columns. It then asks the LLM, through a single
 * client, for a long description, a short one and one per column. Any failure yields ok false and
 * a logged reason instead of partial results.
 */
package com.daltetra.dip.aiexplanations.dataset;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * Describes datasets in words: a background task asks the LLM named in the general settings
 * ({@code generativeAISettings.aiExplanationsLLMId}) for a long and a short description of the
 * dataset, and one description per column.
 */
@Service
public class AIDatasetExplanationService {
    static DKULogger logger = DKULogger.getLogger("dku.aiexplanations");

    /** At most this many columns get a description (one LLM call each). */
    private static final int MAX_COLUMNS = 100;

    @Autowired private FutureService futureService;
    @Autowired private TransactionService transactionService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;

    /** The descriptions when ok (colDesc: column name to description), else the reason there are none. */
    public static class ExplainDatasetFrontendResponse {
        public boolean ok;
        public String reason;
        public String shortDesc;
        public String longDesc;
        public JsonObject colDesc;
    }

    /**
     * Starts describing the dataset in the background. The options JSON may name a {@code language}.
     * With withDatasetConfig, the prompt also carries where the dataset's data is.
     */
    public FutureResponse<ExplainDatasetFrontendResponse> startExplainingDataset(AuthCtx authCtx, Dataset dataset, String explanationOptions,
                                                                                boolean withDatasetConfig) throws InterruptedException {
        String language;
        try {
            // Blank or null options mean all defaults; the language defaults to english and goes
            // verbatim into the system prompt.
            JsonObject o = StringUtils.isBlank(explanationOptions) ? new JsonObject() : JSON.parse(explanationOptions, JsonObject.class);
            language = o.has("language") ? o.get("language").getAsString() : "english";
        } catch (JsonParseException | IllegalStateException e) {
            // Parse problems are rethrown as IllegalArgumentException before any background task
            // exists.
            throw new IllegalArgumentException("Malformed explanation options: " + e.getMessage());
        }
        return futureService.runFuture(new SimpleFutureThread<ExplainDatasetFrontendResponse>(authCtx) {
            @Override
            protected ExplainDatasetFrontendResponse compute() throws Exception {
                return explain(authCtx, dataset, language, withDatasetConfig);
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload payload = FuturePayload.newSimple("explainDataset", "Explain dataset " + dataset.getFullName());
                // The task's payload records the dataset, by project key and name, as its target.
                payload.targets.add(new FuturePayload.FuturePayloadTarget(dataset.projectKey, dataset.name, dataset.name, "DATASET"));
                return payload;
            }
        }, 0, new TypeToken<FutureResponse<ExplainDatasetFrontendResponse>>() {});
    }

    private ExplainDatasetFrontendResponse explain(AuthCtx authCtx, Dataset dataset, String language, boolean withDatasetConfig) throws InterruptedException {
        String llmId;
        try (Transaction t = transactionService.beginRead()) {
            // The setting is read in its own read transaction, which is closed before the prompt
            // is built and the LLM is called.
            llmId = generalSettingsDAO.getUnsafe().generativeAISettings.aiExplanationsLLMId;
        }
        // Missing configuration is returned as a failure response, not thrown, so the task still
        // completes, with ok false.
        if (StringUtils.isBlank(llmId)) {
            return failure("No LLM is configured for AI explanations (general settings: generativeAISettings.aiExplanationsLLMId)");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Dataset name: ").append(dataset.name).append('\n');
        sb.append("Storage type: ").append(dataset.type).append('\n');
        if (StringUtils.isNotBlank(dataset.description)) sb.append("Current description: ").append(dataset.description.trim()).append('\n');
        // The storage settings are serialized whole, so with withDatasetConfig the prompt grows
        // with the size of dataset.params.
        if (withDatasetConfig) sb.append("Storage settings: ").append(JSON.json(dataset.params)).append('\n');
        sb.append("Columns:\n");
        for (SchemaColumn col : dataset.getSchema().getColumns()) {
            sb.append("- ").append(col.name).append(" (").append(col.type).append(")");
            if (StringUtils.isNotBlank(col.comment)) sb.append(": ").append(col.comment.trim());
            sb.append('\n');
        }
        // The same text is appended to every question, so each per-column call also carries the
        // full column list.
        String describe = sb.toString();
        String system = "You describe datasets to their users. Write in " + language + ". Answer with the description only.";

        ExplainDatasetFrontendResponse ret = new ExplainDatasetFrontendResponse();
        ret.colDesc = new JsonObject();
        // The client is opened for the dataset's project and closed after all calls.
        // IllegalArgumentException or IllegalStateException from decoding the id, opening the
        // client or any ask call ends the whole task with failure, dropping the descriptions
        // already received.
        try (LLMClient client = LLMClientFactory.get(authCtx, dataset.projectKey, LLMStructuredRef.decodeId(llmId))) {
            ret.longDesc = ask(client, system, "Describe this dataset in one or two paragraphs.\n" + describe, 400);
            ret.shortDesc = ask(client, system, "Describe this dataset in one sentence.\n" + describe, 40);
            int n = 0;
            for (SchemaColumn col : dataset.getSchema().getColumns()) {
                // n is incremented before it is compared, so columns 0 to 99 are described and the
                // 101st breaks the loop; a 150-column dataset costs 2 + 100 = 102 LLM calls.
                if (n++ >= MAX_COLUMNS) break;
                // Columns sharing a name overwrite each other's entry in colDesc.
                ret.colDesc.addProperty(col.name, ask(client, system, "Describe in one sentence the column " + col.name
                        + " (" + col.type + ") of this dataset.\n" + describe, 40));
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            return failure("Cannot use LLM " + llmId + ": " + e.getMessage());
        }
        // ok is set only here, after every call has succeeded; every failure path leaves it false.
        ret.ok = true;
        return ret;
    }

    private static String ask(LLMClient client, String system, String prompt, int maxTokens) throws InterruptedException {
        LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
        query.messages.add(new LLMClient.ChatMessage("system", system));
        query.messages.add(new LLMClient.ChatMessage("user", prompt));
        LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
        // maxTokens caps the answer: 400 for the long description, and 40 for the short one and
        // for each column.
        settings.maxOutputTokens = maxTokens;
        LLMClient.SimpleCompletionResponseOrError response = client.complete(query, settings);
        if (!response.ok) throw new IllegalStateException("the LLM call failed: " + response.errorMessage);
        // A blank answer counts as a failure, and answers are trimmed, so ask never returns an
        // empty string.
        if (StringUtils.isBlank(response.text)) throw new IllegalStateException("the LLM answered with no text");
        return response.text.trim();
    }

    private static ExplainDatasetFrontendResponse failure(String reason) {
        // Failures are both logged as warnings and returned; all descriptions stay null.
        logger.warn("AI dataset explanation failed: " + reason);
        ExplainDatasetFrontendResponse ret = new ExplainDatasetFrontendResponse();
        ret.reason = reason;
        return ret;
    }
}
