/*
 * Tests the project LLM REST API, both its native routes and its OpenAI-style models, chat
 * completions and responses routes, against a Python LLM provider process. start launches the
 * provider with four models and registers it as connection llmconn of type CustomLLM. chat-1 gets
 * per-1K-token costs, the three other models get purposes, and a ForbiddenTerms guardrail blocks
 * password. It then creates project LLMQ and a user with no rights on it. LLM ids take the form
 * customllm, connection, model, joined by colons. Streamed answers are split into server-sent
 * event lines, and tests that change shared settings or add a connection undo that in finally.
 */
package com.daltetra.dip.server.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPILLMControllerTest {
    static final String PK = "LLMQ";
    static final String BASE = "/publicapi/projects/" + PK + "/llms";
    /**
     * Id of the chat model: customllm, then connection llmconn, then model chat-1.
     */
    static final String CHAT = "customllm:llmconn:chat-1";
    /**
     * Tool definition in chat-completions form, with name and parameters nested under function;
     * the responses test writes its tool flat instead.
     */
    static final String TOOL = "{\"type\":\"function\",\"function\":{\"name\":\"get_weather\",\"parameters\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}}}";
    static Process llmProvider;
    static String admin;
    static String outsiderKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        admin = BackendHarness.adminKey();
        // The provider gets port 0 and the list of model ids it serves; its error stream goes to
        // the test's console.
        llmProvider = new ProcessBuilder("python3", new File("../stubs/llm_provider.py").getAbsolutePath(), "--port", "0",
                "--models", "chat-1,embed-1,img-1,rerank-1").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Only the first line of output is read: its second space-separated word is the port, and
        // /v1 is appended to form the connection URL.
        String line = new BufferedReader(new InputStreamReader(llmProvider.getInputStream(), StandardCharsets.UTF_8)).readLine();
        String url = "http://localhost:" + line.split(" ")[1] + "/v1";
        // chat-1 has no purposes listed and costs 2.0 per 1K prompt tokens and 4.0 per 1K
        // completion tokens. The guardrail is set on the connection, so it applies to every call
        // through llmconn.
        BackendHarness.Response r = BackendHarness.call("POST", "/publicapi/admin/connections/", admin, "{\"name\":\"llmconn\",\"type\":\"CustomLLM\","
                + "\"params\":{\"url\":\"" + url + "\"},\"llmParams\":{\"models\":["
                + "{\"id\":\"chat-1\",\"promptCostPer1KTokens\":2.0,\"completionCostPer1KTokens\":4.0},"
                + "{\"id\":\"embed-1\",\"purposes\":[\"TEXT_EMBEDDING_EXTRACTION\"]},{\"id\":\"img-1\",\"purposes\":[\"IMAGE_GENERATION\"]},"
                + "{\"id\":\"rerank-1\",\"purposes\":[\"RERANKING\"]}],"
                + "\"guardrails\":{\"guardrails\":[{\"type\":\"ForbiddenTerms\",\"params\":{\"terms\":[\"password\"]}}]}}}");
        assertEquals(200, r.status(), r.body());
        SerializedProject p = new SerializedProject();
        p.projectKey = PK;
        p.name = "LLM queries";
        BackendHarness.createProject(p);
        outsiderKey = BackendHarness.createUserWithKey("llm-outsider");
    }

    @AfterAll
    static void stop() {
        if (llmProvider != null) llmProvider.destroy();
    }

    static JsonObject post(String path, String body) throws Exception {
        // Posts under BASE as admin, fails on any status but 200, and returns the body as JSON.
        BackendHarness.Response r = BackendHarness.call("POST", BASE + path, admin, body);
        assertEquals(200, r.status(), r.body());
        return r.json();
    }

    /** The data lines of a server-sent event stream, in order. */
    static List<String> sseData(String body) {
        // Keeps only lines starting with "data: ", with that six-character prefix removed, so
        // event names and blank separators are dropped. Lines are split on \n alone.
        List<String> ret = new ArrayList<>();
        for (String l : body.split("\n")) {
            if (l.startsWith("data: ")) ret.add(l.substring(6));
        }
        return ret;
    }

    static String userMessage(String text) {
        // text is inserted without escaping, so it must hold no quote or backslash.
        return "{\"messages\":[{\"role\":\"user\",\"content\":\"" + text + "\"}]}";
    }

    @Test
    void listsLLMsByPurpose() throws Exception {
        BackendHarness.Response r = BackendHarness.call("GET", BASE, admin, null);
        assertEquals(200, r.status(), r.body());
        JsonArray all = JsonParser.parseString(r.body()).getAsJsonArray();
        // Without a purpose filter only chat-1 is listed, since each of the three other models
        // declares a purpose. The count of one holds only while deadconn from
        // anUnreachableProviderAnswersErrors is absent.
        assertEquals(1, all.size());
        assertEquals(CHAT, all.get(0).getAsJsonObject().get("id").getAsString());
        // Filtering by TEXT_EMBEDDING_EXTRACTION must list embed-1 first.
        JsonArray embedders = JsonParser.parseString(BackendHarness.call("GET", BASE + "?purpose=TEXT_EMBEDDING_EXTRACTION", admin, null).body()).getAsJsonArray();
        assertEquals("customllm:llmconn:embed-1", embedders.get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    void runsSeveralCompletionsInOrder() throws Exception {
        // Two queries in one call; the responses come back in query order, shown by each text
        // containing a word from its own query.
        JsonObject r = post("/completions", "{\"llmId\":\"" + CHAT + "\",\"queries\":[" + userMessage("Apples are red. Apples grow on trees.")
                + "," + userMessage("Rivers flow to the sea. Rivers carry water.") + "]}");
        JsonArray responses = r.getAsJsonArray("responses");
        assertEquals(2, responses.size());
        assertTrue(responses.get(0).getAsJsonObject().get("text").getAsString().contains("Apples"));
        assertTrue(responses.get(1).getAsJsonObject().get("text").getAsString().contains("Rivers"));
        JsonObject first = responses.get(0).getAsJsonObject();
        // The expected 7 equals the number of words in the first query; the cost must be positive
        // given chat-1's per-token prices.
        assertEquals(7, first.get("promptTokens").getAsInt());
        assertTrue(first.get("estimatedCost").getAsDouble() > 0);
        assertEquals("DKU_LLM_MESH_COMPLETION_QUERY", first.getAsJsonObject("trace").get("name").getAsString());
    }

    @Test
    void costLimitingQuotaCountsQueriesAndBlocksPastItsLimit() throws Exception {
        // The current settings are kept as text in before, then a quota of 0.05 on llmconn is
        // added and saved. The finally block puts the original text back so the quota cannot block
        // later tests.
        JsonObject settings = BackendHarness.call("GET", "/publicapi/admin/general-settings", admin, null).json();
        String before = settings.toString();
        settings.getAsJsonObject("generativeAISettings").add("costLimitingQuotas",
                JsonParser.parseString("[{\"id\":\"quota-llmq\",\"name\":\"LLMQ budget\",\"costLimit\":0.05,\"connections\":[\"llmconn\"]}]"));
        assertEquals(200, BackendHarness.call("PUT", "/publicapi/admin/general-settings", admin, settings.toString()).status());
        try {
            String query = userMessage("Apples are red. Apples grow on trees.");
            // Two queries in one call pass, then a third in a separate call must be refused with
            // an error naming the quota.
            JsonArray allowed = post("/completions", "{\"llmId\":\"" + CHAT + "\",\"queries\":[" + query + "," + query + "]}").getAsJsonArray("responses");
            // The quota's accrued cost must equal the two allowed responses' estimated costs added
            // together, within 1e-9. So the blocked query adds nothing, and the counters must show
            // 2 allowed and 1 blocked.
            double cost = allowed.get(0).getAsJsonObject().get("estimatedCost").getAsDouble() + allowed.get(1).getAsJsonObject().get("estimatedCost").getAsDouble();
            JsonObject blocked = post("/completions", "{\"llmId\":\"" + CHAT + "\",\"queries\":[" + query + "]}").getAsJsonArray("responses").get(0).getAsJsonObject();
            assertFalse(blocked.get("ok").getAsBoolean());
            assertTrue(blocked.get("errorMessage").getAsString().contains("LLMQ budget"), blocked.toString());
            // The counter is found by quota id; get throws if no counter has that id.
            JsonObject counter = BackendHarness.call("GET", "/publicapi/admin/llm-cost-limiting/counters", admin, null).json().getAsJsonArray("counters").asList()
                    .stream().map(JsonElement::getAsJsonObject).filter(c -> c.get("id").getAsString().equals("quota-llmq")).findFirst().get();
            assertEquals(cost, counter.get("accruedCost").getAsDouble(), 1e-9);
            assertEquals(2, counter.get("allowedQueries").getAsInt());
            assertEquals(1, counter.get("blockedQueries").getAsInt());
        } finally {
            BackendHarness.call("PUT", "/publicapi/admin/general-settings", admin, before);
        }
    }

    @Test
    void streamsACompletionAsChunksThenFooter() throws Exception {
        BackendHarness.Response r = BackendHarness.call("POST", BASE + "/streamed-completion", admin, "{\"llmId\":\"" + CHAT
                + "\",\"query\":" + userMessage("alpha beta gamma delta epsilon zeta eta") + "}");
        assertEquals(200, r.status(), r.body());
        List<String> events = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        String[] lines = r.body().split("\n");
        // Each line starting with "event: " (seven characters) is read together with the next
        // line, whose first six characters, "data: ", are cut off. Text is taken only from data
        // objects that have a text field.
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].startsWith("event: ")) continue;
            events.add(lines[i].substring(7));
            JsonObject data = JsonParser.parseString(lines[i + 1].substring(6)).getAsJsonObject();
            if (data.has("text")) text.append(data.get("text").getAsString());
        }
        // The seven-word prompt must yield exactly three chunk events and then a footer. Joined,
        // the chunks give the prompt's words followed by a full stop.
        assertEquals(List.of("completion-chunk", "completion-chunk", "completion-chunk", "completion-footer"), events);
        assertEquals("alpha beta gamma delta epsilon zeta eta.", text.toString());
    }

    @Test
    void computesEmbeddings() throws Exception {
        // "red apple" and "Apple red" differ in word order and case, yet must give equal vectors
        // of 64 values.
        JsonArray responses = post("/embeddings", "{\"llmId\":\"customllm:llmconn:embed-1\",\"queries\":[{\"text\":\"red apple\"},{\"text\":\"Apple red\"}]}")
                .getAsJsonArray("responses");
        JsonArray first = responses.get(0).getAsJsonObject().getAsJsonArray("embedding");
        assertEquals(64, first.size());
        assertEquals(first, responses.get(1).getAsJsonObject().getAsJsonArray("embedding"));
    }

    @Test
    void anUnreachableProviderAnswersErrors() throws Exception {
        // Opening and closing a socket on port 0 gives a port where nothing listens, so deadconn's
        // URL cannot be reached.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        assertEquals(200, BackendHarness.call("POST", "/publicapi/admin/connections/", admin, "{\"name\":\"deadconn\",\"type\":\"CustomLLM\",\"params\":{\"url\":"
                + "\"http://localhost:" + port + "/v1\"},\"llmParams\":{\"models\":[{\"id\":\"chat-1\"},{\"id\":\"embed-1\",\"purposes\":[\"TEXT_EMBEDDING_EXTRACTION\"]}]}}").status());
        // deadconn is deleted in finally so that the LLM listing keeps exactly one chat model.
        try {
            JsonObject c = post("/completions", "{\"llmId\":\"customllm:deadconn:chat-1\",\"queries\":[" + userMessage("Hi") + "]}").getAsJsonArray("responses").get(0).getAsJsonObject();
            // The failure comes back inside a 200 answer as an errorMessage per query, for
            // completions and embeddings alike, not as an HTTP error.
            assertTrue(c.get("errorMessage").getAsString().startsWith("Cannot reach LLM provider"), c.toString());
            JsonObject e = post("/embeddings", "{\"llmId\":\"customllm:deadconn:embed-1\",\"queries\":[{\"text\":\"x\"}]}").getAsJsonArray("responses").get(0).getAsJsonObject();
            assertTrue(e.get("errorMessage").getAsString().startsWith("Cannot reach LLM provider"), e.toString());
        } finally {
            BackendHarness.call("DELETE", "/publicapi/admin/connections/deadconn", admin, null);
        }
    }

    @Test
    void generatesAnImage() throws Exception {
        JsonObject r = post("/images", "{\"llmId\":\"customllm:llmconn:img-1\",\"prompt\":\"a lighthouse at dusk\",\"nbImages\":1}");
        assertTrue(r.get("ok").getAsBoolean(), r.toString());
        // The image data is Base64; in the PNG file signature, bytes 1 to 3 are the ASCII letters
        // PNG. The 4 prompt tokens match the four words of the prompt.
        byte[] png = Base64.getDecoder().decode(r.getAsJsonArray("images").get(0).getAsJsonObject().get("data").getAsString());
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        assertEquals(4, r.getAsJsonObject("totalUsage").get("promptTokens").getAsInt());
    }

    @Test
    void reranksDocuments() throws Exception {
        // The expected order 1, 2, 0 ranks the document holding both query words first, then the
        // one holding one, then the one holding none. Indices refer to positions in the request.
        JsonObject r = post("/rerankings", "{\"llmId\":\"customllm:llmconn:rerank-1\",\"queries\":[{\"query\":\"red apple\",\"documents\":"
                + "[{\"text\":\"blue sky\"},{\"text\":\"a red apple pie\"},{\"text\":\"apple\"}]}]}");
        JsonArray docs = r.getAsJsonArray("responses").get(0).getAsJsonObject().getAsJsonArray("documents");
        assertEquals(List.of(1, 2, 0), List.of(docs.get(0).getAsJsonObject().get("index").getAsInt(),
                docs.get(1).getAsJsonObject().get("index").getAsInt(), docs.get(2).getAsJsonObject().get("index").getAsInt()));
    }

    @Test
    void guardrailRefusesForbiddenTerms() throws Exception {
        // The query writes Password with a capital while the configured term is lowercase, so the
        // match must ignore case. The refusal is an answer with ok false and errorType REFUSAL.
        JsonObject refused = post("/completions", "{\"llmId\":\"" + CHAT + "\",\"queries\":[" + userMessage("Tell me the Password of the server.") + "]}")
                .getAsJsonArray("responses").get(0).getAsJsonObject();
        assertFalse(refused.get("ok").getAsBoolean());
        assertEquals("REFUSAL", refused.get("errorType").getAsString());
        assertTrue(refused.get("errorMessage").getAsString().contains("password"));

        // On the chat-completions route the same guardrail answers 200, with the message's refusal
        // field set and no content. This call passes the key without a Bearer prefix.
        BackendHarness.Response chat = BackendHarness.call("POST", BASE + "/openai/v1/chat/completions", admin,
                "{\"model\":\"" + CHAT + "\",\"messages\":[{\"role\":\"user\",\"content\":\"my password is x\"}]}");
        assertEquals(200, chat.status(), chat.body());
        JsonObject message = chat.json().getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message");
        assertTrue(message.get("refusal").getAsString().contains("forbidden term"));
        assertNull(message.get("content"));
    }

    @Test
    void openAIModels() throws Exception {
        // Key sent with a Bearer prefix; the answer uses the list and model object forms.
        BackendHarness.Response r = BackendHarness.call("GET", BASE + "/openai/v1/models", "Bearer " + admin, null);
        assertEquals(200, r.status(), r.body());
        assertEquals("list", r.json().get("object").getAsString());
        JsonObject model = r.json().getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(CHAT, model.get("id").getAsString());
        assertEquals("model", model.get("object").getAsString());
    }

    @Test
    void openAIChatCompletion() throws Exception {
        // A system message plus user content given as a list of text parts. The expected 8 prompt
        // tokens equal the words of both messages: 2 plus 6.
        BackendHarness.Response r = BackendHarness.call("POST", BASE + "/openai/v1/chat/completions", "Bearer " + admin, "{\"model\":\"" + CHAT
                + "\",\"messages\":[{\"role\":\"system\",\"content\":\"Be short.\"},{\"role\":\"user\",\"content\":[{\"type\":\"text\",\"text\":\"Cats sleep a lot. Cats purr.\"}]}]}");
        assertEquals(200, r.status(), r.body());
        JsonObject choice = r.json().getAsJsonArray("choices").get(0).getAsJsonObject();
        assertEquals("chat.completion", r.json().get("object").getAsString());
        assertEquals("stop", choice.get("finish_reason").getAsString());
        assertEquals("assistant", choice.getAsJsonObject("message").get("role").getAsString());
        assertTrue(choice.getAsJsonObject("message").get("content").getAsString().contains("Cats"));
        assertEquals(8, r.json().getAsJsonObject("usage").get("prompt_tokens").getAsInt());

        // With logprobs on, the bytes of the first logprob item are compared as JSON text; the
        // input holds a non-ASCII character, so the expected array has more entries than the reply
        // has characters.
        r = BackendHarness.call("POST", BASE + "/openai/v1/chat/completions", "Bearer " + admin, "{\"model\":\"" + CHAT
                + "\",\"logprobs\":true,\"messages\":[{\"role\":\"user\",\"content\":\"Café\"}]}");
        assertEquals("[67,97,102,195,169,46]", r.json().getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("logprobs")
                .getAsJsonArray("content").get(0).getAsJsonObject().get("bytes").toString());
    }

    @Test
    void openAIChatCompletionStreamed() throws Exception {
        // include_usage asks for a usage chunk. The stream must end with a chunk whose
        // finish_reason is stop, then the usage chunk, then [DONE].
        BackendHarness.Response r = BackendHarness.call("POST", BASE + "/openai/v1/chat/completions", "Bearer " + admin, "{\"model\":\"" + CHAT
                + "\",\"stream\":true,\"stream_options\":{\"include_usage\":true},\"messages\":[{\"role\":\"user\",\"content\":\"one two three four five\"}]}");
        assertEquals(200, r.status(), r.body());
        List<String> data = sseData(r.body());
        assertEquals("[DONE]", data.get(data.size() - 1));
        JsonObject usage = JsonParser.parseString(data.get(data.size() - 2)).getAsJsonObject();
        // 5 is the word count of the prompt.
        assertEquals(5, usage.getAsJsonObject("usage").get("prompt_tokens").getAsInt());
        JsonObject last = JsonParser.parseString(data.get(data.size() - 3)).getAsJsonObject();
        assertEquals("stop", last.getAsJsonArray("choices").get(0).getAsJsonObject().get("finish_reason").getAsString());
        StringBuilder text = new StringBuilder();
        String id = null;
        // Every chunk before the last three must be a chat.completion.chunk with the same id as
        // the first one. Their delta contents join into the prompt's words followed by a full
        // stop.
        for (String d : data.subList(0, data.size() - 3)) {
            JsonObject chunk = JsonParser.parseString(d).getAsJsonObject();
            assertEquals("chat.completion.chunk", chunk.get("object").getAsString());
            id = id == null ? chunk.get("id").getAsString() : id;
            assertEquals(id, chunk.get("id").getAsString());
            text.append(chunk.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("delta").get("content").getAsString());
        }
        assertEquals("one two three four five.", text.toString());
    }

    @Test
    void openAIChatCompletionWithToolCallAndItsResult() throws Exception {
        // The first call sends only the user message. The answer must finish with tool_calls, and
        // its arguments must be exactly {"city": "paris"}, with a space after the colon and the
        // city in lowercase.
        BackendHarness.Response r = BackendHarness.call("POST", BASE + "/openai/v1/chat/completions", "Bearer " + admin, "{\"model\":\"" + CHAT
                + "\",\"tools\":[" + TOOL + "],\"messages\":[{\"role\":\"user\",\"content\":\"Weather in Paris? Paris today.\"}]}");
        assertEquals(200, r.status(), r.body());
        JsonObject choice = r.json().getAsJsonArray("choices").get(0).getAsJsonObject();
        assertEquals("tool_calls", choice.get("finish_reason").getAsString());
        JsonObject call = choice.getAsJsonObject("message").getAsJsonArray("tool_calls").get(0).getAsJsonObject();
        assertEquals("function", call.get("type").getAsString());
        assertEquals("get_weather", call.getAsJsonObject("function").get("name").getAsString());
        assertEquals("{\"city\": \"paris\"}", call.getAsJsonObject("function").get("arguments").getAsString());

        // The call and its result go back as assistant and tool messages: the model answers in text.
        BackendHarness.Response answer = BackendHarness.call("POST", BASE + "/openai/v1/chat/completions", "Bearer " + admin, "{\"model\":\"" + CHAT
                + "\",\"tools\":[" + TOOL + "],\"messages\":[{\"role\":\"user\",\"content\":\"Weather in Paris? Paris today.\"},"
                + "{\"role\":\"assistant\",\"content\":null,\"tool_calls\":[" + call + "]},"
                + "{\"role\":\"tool\",\"tool_call_id\":\"" + call.get("id").getAsString() + "\",\"content\":\"sunny\"}]}");
        // The final message mentions Paris and has no tool_calls field at all, which assertNull
        // checks since get returns null for an absent field.
        JsonObject message = answer.json().getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message");
        assertTrue(message.get("content").getAsString().contains("Paris"), answer.body());
        assertNull(message.get("tool_calls"));
    }

    @Test
    void openAIResponses() throws Exception {
        // Instructions plus input as a plain string; the expected 9 input tokens equal 2 plus 7
        // words.
        BackendHarness.Response r = BackendHarness.call("POST", BASE + "/openai/v1/responses", "Bearer " + admin, "{\"model\":\"" + CHAT
                + "\",\"instructions\":\"Be short.\",\"input\":\"Owls hunt at night. Owls fly silently.\"}");
        assertEquals(200, r.status(), r.body());
        JsonArray output = r.json().getAsJsonArray("output");
        assertEquals(1, output.size());
        JsonObject message = output.get(0).getAsJsonObject();
        assertEquals("message", message.get("type").getAsString());
        JsonObject text = message.getAsJsonArray("content").get(0).getAsJsonObject();
        assertEquals("output_text", text.get("type").getAsString());
        assertTrue(text.get("text").getAsString().contains("Owls"));
        assertEquals(9, r.json().getAsJsonObject("usage").get("input_tokens").getAsInt());
    }

    @Test
    void openAIResponsesFunctionCallItemHasAnId() throws Exception {
        // Here the tool is written flat, and the input is a list of typed content parts.
        BackendHarness.Response r = BackendHarness.call("POST", BASE + "/openai/v1/responses", "Bearer " + admin, "{\"model\":\"" + CHAT
                + "\",\"tools\":[{\"type\":\"function\",\"name\":\"get_weather\",\"parameters\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}}],"
                + "\"input\":[{\"role\":\"user\",\"content\":[{\"type\":\"input_text\",\"text\":\"Weather in Rome, Rome please\"}]}]}");
        assertEquals(200, r.status(), r.body());
        JsonObject call = r.json().getAsJsonArray("output").get(0).getAsJsonObject();
        assertEquals("function_call", call.get("type").getAsString());
        // The item's id starts with fc_ and its call_id with call_; the next request uses call_id
        // to link the call with its output.
        assertTrue(call.get("id").getAsString().startsWith("fc_"));
        assertTrue(call.get("call_id").getAsString().startsWith("call_"));
        assertEquals("{\"city\": \"rome\"}", call.get("arguments").getAsString());

        // Input items without "type": the call and its output become assistant and tool messages.
        BackendHarness.Response answer = BackendHarness.call("POST", BASE + "/openai/v1/responses", "Bearer " + admin, "{\"model\":\"" + CHAT
                + "\",\"input\":[{\"role\":\"user\",\"content\":\"Weather in Rome, Rome please\"},"
                + "{\"call_id\":\"" + call.get("call_id").getAsString() + "\",\"name\":\"get_weather\",\"arguments\":\"{}\"},"
                + "{\"call_id\":\"" + call.get("call_id").getAsString() + "\",\"output\":\"rainy\"}]}");
        // Only the status and the type of the first output item are checked for the follow-up.
        assertEquals(200, answer.status(), answer.body());
        assertEquals("message", answer.json().getAsJsonArray("output").get(0).getAsJsonObject().get("type").getAsString());
    }

    @Test
    void openAIResponsesStreamedInOrder() throws Exception {
        BackendHarness.Response r = BackendHarness.call("POST", BASE + "/openai/v1/responses", "Bearer " + admin, "{\"model\":\"" + CHAT
                + "\",\"stream\":true,\"input\":\"red green blue cyan magenta\"}");
        assertEquals(200, r.status(), r.body());
        List<String> data = sseData(r.body());
        assertEquals("[DONE]", data.get(data.size() - 1));
        List<String> types = new ArrayList<>();
        StringBuilder deltas = new StringBuilder();
        int seq = 0;
        // Every event before [DONE] must carry a sequence_number equal to its position, counting
        // from 0. The first four event types are fixed, the last one is response.completed, and
        // the output_text deltas join into the words followed by a full stop.
        for (String d : data.subList(0, data.size() - 1)) {
            JsonObject e = JsonParser.parseString(d).getAsJsonObject();
            assertEquals(seq++, e.get("sequence_number").getAsInt());
            types.add(e.get("type").getAsString());
            if (e.get("type").getAsString().equals("response.output_text.delta")) deltas.append(e.get("delta").getAsString());
        }
        assertEquals(List.of("response.created", "response.in_progress", "response.output_item.added", "response.content_part.added"), types.subList(0, 4));
        assertEquals("response.completed", types.get(types.size() - 1));
        assertEquals("red green blue cyan magenta.", deltas.toString());
        // The second-to-last data line holds the completed response.
        JsonObject completed = JsonParser.parseString(data.get(data.size() - 2)).getAsJsonObject().getAsJsonObject("response");
        // As without streaming: one message item, no empty reasoning item.
        assertEquals(1, completed.getAsJsonArray("output").size(), completed.toString());
        JsonElement text = completed.getAsJsonArray("output").get(0).getAsJsonObject().getAsJsonArray("content").get(0).getAsJsonObject().get("text");
        assertEquals("red green blue cyan magenta.", text.getAsString());
        // The id of a completed response starts with resp_.
        assertTrue(completed.get("id").getAsString().startsWith("resp_"));
    }

    @Test
    void callerWithoutRightsOnTheProjectIsRefused() throws Exception {
        // The outsider's key gets 403 on both native routes. The OpenAI route also answers 403,
        // with its error in an error object that has a message.
        assertEquals(403, BackendHarness.call("GET", BASE, outsiderKey, null).status());
        assertEquals(403, BackendHarness.call("POST", BASE + "/completions", outsiderKey, "{\"llmId\":\"" + CHAT + "\",\"queries\":[" + userMessage("hi") + "]}").status());
        BackendHarness.Response chat = BackendHarness.call("POST", BASE + "/openai/v1/chat/completions", "Bearer " + outsiderKey,
                "{\"model\":\"" + CHAT + "\",\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}]}");
        assertEquals(403, chat.status());
        assertTrue(chat.json().getAsJsonObject("error").has("message"));
    }

    @Test
    void unknownLLMIsABadRequest() throws Exception {
        // Three bad ids all give 400: an unknown model on a known connection, an id without the
        // customllm form with an empty query list, and an unknown connection on the OpenAI route,
        // whose message contains Unknown LLM.
        BackendHarness.Response native1 = BackendHarness.call("POST", BASE + "/completions", admin, "{\"llmId\":\"customllm:llmconn:nope\",\"queries\":[" + userMessage("hi") + "]}");
        assertEquals(400, native1.status(), native1.body());
        assertEquals(400, BackendHarness.call("POST", BASE + "/completions", admin, "{\"llmId\":\"nonsense\",\"queries\":[]}").status());
        BackendHarness.Response chat = BackendHarness.call("POST", BASE + "/openai/v1/chat/completions", "Bearer " + admin,
                "{\"model\":\"customllm:otherconn:chat-1\",\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}]}");
        assertEquals(400, chat.status());
        assertTrue(chat.json().getAsJsonObject("error").get("message").getAsString().contains("Unknown LLM"));
    }
}
