package com.daltetra.dip.aiexplanations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.aiexplanations.flow.AIFlowExplanationService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class AIFlowExplanationServiceTest {
    static final String OPTIONS = "{\"language\":\"english\",\"purpose\":\"GENERIC\",\"verbosity\":\"MEDIUM\"}";
    static Process llmProvider;
    static String llmBaseURL;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        llmProvider = new ProcessBuilder("python3", new File("../stubs/llm_provider.py").getAbsolutePath(), "--port", "0", "--models", "summarizer-1")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(llmProvider.getInputStream(), StandardCharsets.UTF_8)).readLine();
        llmBaseURL = "http://localhost:" + line.split(" ")[1] + "/v1";

        SerializedProject project = new SerializedProject();
        project.projectKey = "EXPLAINED";
        project.name = "Churn forecasting";
        project.description = "Predicts which subscribers cancel next month";
        JsonObject dataset = new JsonObject();
        dataset.addProperty("type", "PostgreSQL");
        dataset.addProperty("shortDesc", "Subscriber events");
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            SpringUtils.getBean(ProjectsService.class).create(project, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN, null);
            t.writeObject("projects/EXPLAINED/datasets/subscriber_events.json", dataset);
            t.commit("Created project");
        }
    }

    @AfterAll
    static void stop() {
        if (llmProvider != null) llmProvider.destroy();
    }

    static void configureLLM(String baseURL, String llmId) {
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            GeneralSettingsDAO dao = SpringUtils.getBean(GeneralSettingsDAO.class);
            GeneralSettingsDAO.GeneralSettings gs = dao.read();
            gs.generativeAISettings.openAICompatibleBaseURL = baseURL;
            gs.generativeAISettings.aiExplanationsLLMId = llmId;
            dao.save(gs);
            t.commit("LLM settings");
        }
    }

    static ExplainStuffFrontendResponse explain(String options) throws Exception {
        FutureResponse<ExplainStuffFrontendResponse> fr = SpringUtils.getBean(AIFlowExplanationService.class)
                .startExplainingProject(DSSAuthCtx.newNone(), "EXPLAINED", options, false);
        FutureResponse<ExplainStuffFrontendResponse> done = SpringUtils.getBean(FutureService.class).waitForFinalResponse(fr);
        assertTrue(done.hasResult, () -> "future failed: " + (done.error == null ? null : done.error.message));
        return done.result;
    }

    @Test
    void generatesAndSavesTheProjectDescriptionThroughTheConfiguredLLM() throws Exception {
        configureLLM(llmBaseURL, "openai:summarizer-1");
        BackendHarness.Response r = BackendHarness.call("POST", "/publicapi/projects/EXPLAINED/generate-ai-description?saveDescription=true",
                BackendHarness.adminKey(), null);
        assertEquals(200, r.status(), r.body());
        String explanation = JsonParser.parseString(r.body()).getAsString();
        // The stand-in summarizes the prompt, which describes the project from its config.
        assertTrue(explanation.contains("Churn forecasting"), explanation);
        assertTrue(explanation.contains("Predicts which subscribers cancel next month"), explanation);
        assertTrue(explanation.contains("datasets subscriber_events type: PostgreSQL; shortDesc: Subscriber events;"), explanation);
        try (var t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            assertEquals(explanation, SpringUtils.getBean(ProjectsService.class).getMandatoryUnsafe("EXPLAINED").description);
        }
    }

    @Test
    void answersNotOkWithTheReasonWhenNoLLMIsConfiguredOrTheCallFails() throws Exception {
        configureLLM(llmBaseURL, null);
        ExplainStuffFrontendResponse r = explain(OPTIONS);
        assertFalse(r.ok);
        assertTrue(r.reason.contains("No LLM is configured"), r.reason);

        configureLLM(null, "openai:summarizer-1");
        assertTrue(explain(OPTIONS).reason.contains("No OpenAI-compatible LLM provider is configured"));

        configureLLM(llmBaseURL, "openai:unknown-model");
        r = explain(OPTIONS);
        assertFalse(r.ok);
        assertEquals("The LLM call failed: LLM provider answered HTTP 404: The model `unknown-model` does not exist", r.reason);
    }

    @Test
    void rejectsUnknownVerbosityBeforeStarting() {
        assertThrows(IllegalArgumentException.class, () -> SpringUtils.getBean(AIFlowExplanationService.class)
                .startExplainingProject(DSSAuthCtx.newNone(), "EXPLAINED", "{\"verbosity\":\"HUGE\"}", false));
    }
}
