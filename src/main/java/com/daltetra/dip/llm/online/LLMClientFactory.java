package com.daltetra.dip.llm.online;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

/**
 * Opens a client on the provider that serves an LLM: for {@code openai:} LLMs, the OpenAI-compatible
 * provider whose base URL is {@code generativeAISettings.openAICompatibleBaseURL} in the general settings.
 */
public class LLMClientFactory {
    static DKULogger logger = DKULogger.getLogger("dku.llm.client");

    public static LLMClient get(AuthCtx authCtx, String projectKey, LLMStructuredRef llmRef) {
        GeneralSettingsDAO.GenerativeAISettings settings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings;
        String baseURL = settings == null ? null : settings.openAICompatibleBaseURL;
        if (baseURL == null || baseURL.isBlank()) {
            throw new IllegalStateException("No OpenAI-compatible LLM provider is configured (general settings: generativeAISettings.openAICompatibleBaseURL)");
        }
        logger.debugV("Opening LLM client on model %s of %s for %s in project %s", llmRef.modelId, baseURL,
                authCtx == null ? null : authCtx.getIdentifier(), projectKey);
        return new LLMClient(baseURL, llmRef.modelId);
    }
}
