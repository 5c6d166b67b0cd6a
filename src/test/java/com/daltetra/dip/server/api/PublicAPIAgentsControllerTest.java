/*
 * Runs the agent and agent-tool endpoints of the public API against a live backend, a stub LLM
 * process and a PostgreSQL table. The one-time setup starts the stub, registers it as an LLM
 * connection and fills a three-row fruit table. It then creates a project with a dataset over that
 * table, two tools (a row lookup and an SQL tool) and one agent wired to the lookup tool. Each
 * test then drives the endpoints through the shared static ids. Teardown stops the agent's
 * kernels, removes the LLM connection and kills the stub process.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

/** Agent kernels (wake up, status, shut down), agent tools, and agents queried through the LLM mesh. */
class PublicAPIAgentsControllerTest {
    static final String PK = "AGENTS";
    static final String P = "/publicapi/projects/" + PK + "/";
    /**
     * Static state filled once by start() and read by every test; the ids come back from the
     * creation calls, so no test can run before setup has finished.
     */
    static Process llmProvider;
    static String readerKey;
    static String lookupTool;
    static String sqlTool;
    static String agent;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        // The stub is asked for port 0, so its real port is not known in advance and has to be
        // read back from its output.
        llmProvider = new ProcessBuilder("python3", new File("../stubs/llm_provider.py").getAbsolutePath(), "--port", "0", "--models", "chat-1")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Only the first line of the stub's standard output is read; it must be printed before the
        // connection can be registered.
        String line = new BufferedReader(new InputStreamReader(llmProvider.getInputStream(), StandardCharsets.UTF_8)).readLine();
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"agentllm\",\"type\":\"CustomLLM\",\"params\":{\"url\":\"http://localhost:"
                + line.split(" ")[1] + "/v1\"},\"llmParams\":{\"models\":[{\"id\":\"chat-1\"}]}}"));
        BackendHarness.createPostgreSQLConnection("agent-pg");
        try (Connection c = BackendHarness.pg(); Statement st = c.createStatement()) {
            // Dropping the table first makes reruns start from the same three rows, which the row
            // count of 3 in toolsAreListedDescribedAndInvoked depends on.
            st.execute("DROP TABLE IF EXISTS agent_fruits");
            st.execute("CREATE TABLE agent_fruits (name text, color text)");
            st.execute("INSERT INTO agent_fruits VALUES ('apple', 'red'), ('banana', 'yellow'), ('lime', 'green')");
        }
        readerKey = BackendHarness.createUserWithKey("agents-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = PK;
        p.name = PK;
        // The reader only gets READ_CONF, which is enough to list tools but not to create tools or
        // shut agents down, as rules() checks.
        p.permissions.add(BackendHarness.item("agents-reader", Privileges.ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        ok(call("POST", "/publicapi/projects/" + PK + "/datasets/", adminKey(), "{\"projectKey\":\"" + PK + "\",\"name\":\"fruits\",\"type\":\"PostgreSQL\","
                + "\"params\":{\"connection\":\"agent-pg\",\"table\":\"agent_fruits\"},\"schema\":{\"columns\":[{\"name\":\"name\",\"type\":\"string\"},"
                + "{\"name\":\"color\",\"type\":\"string\"}]}}"));
        lookupTool = createTool("{\"type\":\"DatasetRowLookup\",\"name\":\"fruit color\",\"params\":{\"datasetRef\":\"fruits\",\"lookupColumns\":[\"name\"]}}");
        sqlTool = createTool("{\"type\":\"SQLQuery\",\"name\":\"fruits sql\",\"params\":{\"connection\":\"agent-pg\"}}");

        // The agent is created bare; its settings are filled by a fetch-edit-put round trip,
        // because the PUT takes the whole DTO back.
        agent = ok(call("POST", P + "agents", adminKey(), "{\"name\":\"Fruit expert\",\"type\":\"TOOLS_USING_AGENT\"}")).json().get("id").getAsString();
        JsonObject dto = ok(call("GET", P + "agents/" + agent, adminKey(), null)).json();
        // Only the first version is edited; kernels() later expects that version's id to be "v1".
        JsonObject settings = dto.getAsJsonArray("versions").get(0).getAsJsonObject().getAsJsonObject("toolsUsingAgentSettings");
        settings.addProperty("llmId", "customllm:agentllm:chat-1");
        settings.addProperty("prompt", "You know fruits.");
        // Only the lookup tool is attached, so the agent can read rows but has no access to the
        // SQL tool.
        settings.add("tools", JsonParser.parseString("[\"" + lookupTool + "\"]"));
        ok(call("PUT", P + "agents/" + agent, adminKey(), dto.toString()));
    }

    @AfterAll
    static void stop() throws Exception {
        // force is true so that a kernel still running after the tests is stopped anyway; the
        // response is not checked, so nothing fails when no kernel is up.
        call("POST", P + "agents/" + agent + "/actions/shutdown", adminKey(), "{\"force\":true}");
        call("DELETE", "/publicapi/admin/connections/agentllm", adminKey(), null);
        // The null check covers a setup that failed before the stub process was launched.
        if (llmProvider != null) llmProvider.destroy();
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        // Any 2xx status passes: 204 / 100 is 2, while 404 / 100 is 4 and fails, with the status
        // and body as the failure message.
        assertTrue(r.status() / 100 == 2, r.status() + " " + r.body());
        return r;
    }

    static String createTool(String proto) throws Exception {
        return ok(call("POST", P + "agents/tools", adminKey(), proto)).json().get("id").getAsString();
    }

    static JsonArray kernels() throws Exception {
        // Reads the agent's status and returns its kernel list, first checking that it reports the
        // "v1" version configured in setup.
        JsonObject status = ok(call("GET", P + "agents/" + agent + "/status", adminKey(), "{}")).json();
        assertEquals("v1", status.get("agentVersionId").getAsString());
        return status.getAsJsonArray("kernels");
    }

    @Test
    void wakesUpReportsAndShutsDownTheKernel() throws Exception {
        assertEquals(204, call("POST", P + "agents/" + agent + "/actions/wakeup", adminKey(), "{}").status());
        JsonArray kernels = kernels();
        assertEquals(1, kernels.size());
        // A kernel can only be ready at or after the time it started, so readyOn must not be less
        // than startedOn.
        assertTrue(kernels.get(0).getAsJsonObject().get("readyOn").getAsLong() >= kernels.get(0).getAsJsonObject().get("startedOn").getAsLong());
        // force is false here, unlike teardown, so the kernel has to shut down normally; after
        // that the status lists no kernel.
        assertEquals(204, call("POST", P + "agents/" + agent + "/actions/shutdown", adminKey(), "{\"versionId\":\"v1\",\"force\":false}").status());
        assertEquals(0, kernels().size());
        // Waking a version the agent does not have gives 404, not a new kernel.
        assertEquals(404, call("POST", P + "agents/" + agent + "/actions/wakeup", adminKey(), "{\"versionId\":\"v9\"}").status());
    }

    @Test
    void completionOnTheAgentRunsItsToolAndFeedsTheOutputBack() throws Exception {
        // The "agent:" prefix on llmId sends the completion through the agent instead of straight
        // to a model.
        JsonObject r = ok(call("POST", P + "llms/completions", adminKey(), "{\"llmId\":\"agent:" + agent
                + "\",\"queries\":[{\"messages\":[{\"role\":\"user\",\"content\":\"What color is an apple? An apple.\"}]}]}")).json();
        JsonObject resp = r.getAsJsonArray("responses").get(0).getAsJsonObject();
        assertTrue(resp.get("ok").getAsBoolean(), resp.toString());
        // The expected answer is the user's message word for word, so this depends on what the
        // stub LLM replies.
        assertEquals("What color is an apple? An apple.", resp.get("text").getAsString());
        // The agent's trace: an LLM call asking for the tool, the tool call (whose output is the apple row), then the LLM call that answers
        JsonObject agentTrace = resp.getAsJsonObject("trace").getAsJsonArray("children").get(1).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject();
        JsonArray steps = agentTrace.getAsJsonArray("children");
        assertEquals(3, steps.size(), agentTrace.toString());
        JsonObject toolCall = steps.get(1).getAsJsonObject();
        assertEquals("DKU_MANAGED_TOOL_CALL", toolCall.get("name").getAsString());
        // The tool input holds the "apple" lookup key, and its output holds the matching row,
        // whose color is "red".
        assertEquals("apple", toolCall.getAsJsonObject("inputs").getAsJsonObject("input").get("name").getAsString());
        assertEquals("red", toolCall.getAsJsonObject("outputs").getAsJsonObject("output").getAsJsonArray("rows").get(0).getAsJsonObject().get("color").getAsString());
        assertTrue(resp.get("promptTokens").getAsInt() > 20, resp.toString());

        String streamed = ok(call("POST", P + "llms/streamed-completion", adminKey(), "{\"llmId\":\"agent:" + agent
                + "\",\"query\":{\"messages\":[{\"role\":\"user\",\"content\":\"Is a lime green? A lime.\"}]}}")).body();
        StringBuilder text = new StringBuilder();
        // The streamed body is read line by line: only "data: " lines carrying a "text" field are
        // kept, the six-character prefix is stripped, and their texts are joined in order.
        for (String l : streamed.split("\n")) {
            if (l.startsWith("data: ") && l.contains("\"text\"")) text.append(JsonParser.parseString(l.substring(6)).getAsJsonObject().get("text").getAsString());
        }
        assertEquals("Is a lime green? A lime.", text.toString());
        // The stream must end with a footer event besides the text chunks.
        assertTrue(streamed.contains("completion-footer"), streamed);
        JsonObject kernel = kernels().get(0).getAsJsonObject();
        // The plain completion and the streamed one above add up to two successful requests on the
        // kernel.
        assertEquals(2, kernel.get("nbSuccessfulRequests").getAsInt());
    }

    @Test
    void toolsAreListedDescribedAndInvoked() throws Exception {
        // The read-only key may list tools; the count of 2 is the two tools from setup, since the
        // remote tool of another test is deleted at its end.
        JsonArray tools = ok(call("GET", P + "agents/tools?includeDescriptors=true", readerKey, null)).json().getAsJsonArray("tools");
        assertEquals(2, tools.size());
        JsonObject desc = ok(call("GET", P + "agents/tools/" + lookupTool + "/descriptor", adminKey(), null)).json();
        // The descriptor name is derived from the tool name "fruit color", with the space turned
        // into an underscore.
        assertEquals("fruit_color", desc.get("name").getAsString());
        assertTrue(desc.getAsJsonObject("inputSchema").getAsJsonObject("properties").has("name"));
        assertTrue(ok(call("POST", P + "agents/tools/" + sqlTool + "/describe-tool-call", adminKey(), "{\"input\":{\"input\":{\"query\":\"select 1\"}}}"))
                .json().get("text").getAsString().contains("select 1"));

        // The key "BANANA" finds the "banana" row, so the lookup must ignore case.
        JsonObject lookup = ok(call("POST", P + "agents/tools/" + lookupTool + "/invocations", adminKey(), "{\"input\":{\"input\":{\"name\":\"BANANA\"}}}")).json();
        assertEquals("yellow", lookup.getAsJsonObject("output").getAsJsonArray("rows").get(0).getAsJsonObject().get("color").getAsString());
        assertEquals("DKU_MANAGED_TOOL_CALL", lookup.getAsJsonObject("trace").get("name").getAsString());
        assertEquals("DatasetRowLookup", lookup.getAsJsonObject("trace").getAsJsonObject("attributes").get("toolType").getAsString());
        JsonObject sql = ok(call("POST", P + "agents/tools/" + sqlTool + "/invocations", adminKey(),
                "{\"input\":{\"input\":{\"query\":\"select count(*) as n from agent_fruits\"}}}")).json().getAsJsonObject("output");
        // The count comes back as a string inside an array of rows.
        assertEquals("[[\"3\"]]", sql.getAsJsonArray("rows").toString());
        // A delete statement is refused with 500, which also leaves the three rows in place for
        // the count above.
        assertEquals(500, call("POST", P + "agents/tools/" + sqlTool + "/invocations", adminKey(),
                "{\"input\":{\"input\":{\"query\":\"delete from agent_fruits\"}}}").status());
    }

    @Test
    void auditsToolInputsAsTheGeneralSettingsSay() throws Exception {
        // The raw settings are kept so that the finally block can restore them even when the
        // invocation fails, leaving other tests unaffected.
        String before = ok(call("GET", "/publicapi/admin/general-settings", adminKey(), null)).body();
        JsonObject gs = JsonParser.parseString(before).getAsJsonObject();
        gs.getAsJsonObject("generativeAISettings").add("agentsToolsSettings", JsonParser.parseString("{\"auditToolsInputs\":true}"));
        ok(call("PUT", "/publicapi/admin/general-settings", adminKey(), gs.toString()));
        try {
            // The apiKey field is there to check redaction: the audit line must hold the marker
            // and not the value.
            ok(call("POST", P + "agents/tools/" + lookupTool + "/invocations", adminKey(), "{\"input\":{\"input\":{\"name\":\"lime\",\"apiKey\":\"s3cret\"}}}"));
        } finally {
            ok(call("PUT", "/publicapi/admin/general-settings", adminKey(), before));
        }
        List<String> lines = Files.readAllLines(new File(System.getenv("DIP_HOME"), "run/audit/audit.log").toPath());
        // Picks the last audit line for an agent tool run that mentions lime, so earlier runs in
        // the log do not count.
        String run = lines.stream().filter(l -> l.contains("\"agent-tool-run\"") && l.contains("lime")).reduce((a, b) -> b).orElseThrow();
        assertTrue(run.contains("\"toolInput\"") && run.contains("**redacted**") && !run.contains("s3cret"), run);
        // Only input auditing was turned on, so no tool output may appear in the line.
        assertFalse(run.contains("\"toolOutput\""), run);
    }

    @Test
    void remoteCallToolPostsToTheServiceOfItsSettings() throws Exception {
        // Port 0 lets the JDK server pick a free port; the tool URL is then built from the port it
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/echo", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            // The reply wraps the raw request body under "received", so the test can see exactly
            // what the tool posted.
            byte[] out = ("{\"received\":" + new String(in, StandardCharsets.UTF_8) + "}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            String tool = createTool("{\"type\":\"RemoteAPICall\",\"name\":\"echo\",\"params\":{\"url\":\"http://localhost:" + server.getAddress().getPort() + "/echo\"}}");
            JsonObject out = ok(call("POST", P + "agents/tools/" + tool + "/invocations", adminKey(), "{\"input\":{\"input\":{\"query\":\"hi\"}}}")).json();
            // The tool's inner input object was posted as the request body, because its query
            // comes back under received.
            assertEquals("hi", out.getAsJsonObject("output").getAsJsonObject("received").get("query").getAsString());
            JsonObject saved = ok(call("GET", P + "agents/tools/" + tool, adminKey(), null)).json();
            saved.addProperty("name", "echo2");
            ok(call("PUT", P + "agents/tools/" + tool, adminKey(), saved.toString()));
            assertEquals("echo2", ok(call("GET", P + "agents/tools/" + tool, adminKey(), null)).json().get("name").getAsString());
            assertEquals(204, call("DELETE", P + "agents/tools/" + tool, adminKey(), null).status());
        } finally {
            // The server is stopped in finally, with no delay, even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void rules() throws Exception {
        // Creating a tool needs more than the reader's READ_CONF.
        assertEquals(403, call("POST", P + "agents/tools", readerKey, "{\"type\":\"SQLQuery\",\"name\":\"x\",\"params\":{\"connection\":\"agent-pg\"}}").status());
        assertEquals(403, call("POST", P + "agents/" + agent + "/actions/shutdown", readerKey, "{}").status());
        assertEquals(404, call("GET", P + "agents/tools/nosuch", adminKey(), null).status());
        assertEquals(404, call("POST", P + "agents/tools/nosuch/invocations", adminKey(), "{\"input\":{\"input\":{}}}").status());
        // An unknown tool type and an SQL tool with no connection are both rejected with 400.
        assertEquals(400, call("POST", P + "agents/tools", adminKey(), "{\"type\":\"Nope\",\"name\":\"x\"}").status());
        assertEquals(400, call("POST", P + "agents/tools", adminKey(), "{\"type\":\"SQLQuery\",\"name\":\"x\",\"params\":{}}").status());
        // Neither rejected request may leave behind a tool named "x".
        assertFalse(call("GET", P + "agents/tools", adminKey(), null).body().contains("\"x\""));
    }
}
