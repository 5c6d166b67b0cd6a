package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIA2AControllerTest {
    static final String P = "/publicapi/projects/A2A/";
    static final String QUESTION = "Invoices are paid by bank transfer within thirty days";
    static Process llmProvider;
    static String agent, url, readerKey, outsiderKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        llmProvider = new ProcessBuilder("python3", new File("../stubs/llm_provider.py").getAbsolutePath(), "--port", "0", "--models", "chat-1")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(llmProvider.getInputStream(), StandardCharsets.UTF_8)).readLine();
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"a2allm\",\"type\":\"CustomLLM\",\"params\":{\"url\":\"http://localhost:"
                + line.split(" ")[1] + "/v1\"},\"llmParams\":{\"models\":[{\"id\":\"chat-1\"}]}}"));
        readerKey = BackendHarness.createUserWithKey("a2a-reader");
        outsiderKey = BackendHarness.createUserWithKey("a2a-outsider");
        SerializedProject p = new SerializedProject();
        p.projectKey = "A2A";
        p.name = "A2A";
        p.permissions.add(BackendHarness.item("a2a-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        agent = createAgent("Helper", "customllm:a2allm:chat-1");
        url = agentURL(agent);
    }

    /** The connection goes, so that tests listing the instance's LLMs do not see it. */
    @AfterAll
    static void stop() throws Exception {
        call("DELETE", "/publicapi/admin/connections/a2allm", adminKey(), null);
        if (llmProvider != null) llmProvider.destroy();
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    static String createAgent(String name, String llmId) throws Exception {
        String id = ok(call("POST", P + "agents", adminKey(), "{\"name\":\"" + name + "\",\"type\":\"TOOLS_USING_AGENT\"}")).json().get("id").getAsString();
        JsonObject sm = ok(call("GET", P + "agents/" + id, adminKey(), null)).json();
        sm.getAsJsonArray("versions").get(0).getAsJsonObject().getAsJsonObject("toolsUsingAgentSettings").addProperty("llmId", llmId);
        ok(call("PUT", P + "agents/" + id, adminKey(), sm.toString()));
        return id;
    }

    /** The agent's URL as its card advertises it, as a path on the backend. */
    static String agentURL(String id) throws Exception {
        String u = ok(call("GET", P + "agents/" + id + "/a2a/.well-known/agent-card.json", readerKey, null)).json().get("url").getAsString();
        assertTrue(u.startsWith(BackendHarness.baseUrl() + "/public/api/projects/A2A/agents/" + id + "/a2a"), u);
        return u.substring(BackendHarness.baseUrl().length());
    }

    static String restMessage(String contextId, String text, String extra) {
        return "{\"message\":{\"role\":\"ROLE_USER\",\"messageId\":\"" + System.nanoTime() + "\"" + (contextId == null ? "" : ",\"contextId\":\"" + contextId + "\"")
                + ",\"content\":[{\"text\":\"" + text + "\"}]}" + extra + "}";
    }

    static BackendHarness.Response rpc(String path, String key, String method, String params) throws Exception {
        return ok(call("POST", path, key, "{\"jsonrpc\":\"2.0\",\"id\":\"r1\",\"method\":\"" + method + "\",\"params\":" + params + "}"));
    }

    static String rpcMessage(String text) {
        return "{\"message\":{\"kind\":\"message\",\"role\":\"user\",\"messageId\":\"" + System.nanoTime() + "\",\"parts\":[{\"kind\":\"text\",\"text\":\"" + text + "\"}]}}";
    }

    static List<JsonObject> events(BackendHarness.Response r) {
        List<JsonObject> ret = new ArrayList<>();
        for (String l : r.body().split("\n")) {
            if (l.startsWith("data: ")) ret.add(JsonParser.parseString(l.substring(6)).getAsJsonObject());
        }
        return ret;
    }

    static String text(JsonObject artifact, String partsField) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement p : artifact.getAsJsonArray(partsField)) sb.append(p.getAsJsonObject().get("text").getAsString());
        return sb.toString();
    }

    @Test
    void cardAdvertisesReachableURLs() throws Exception {
        JsonObject card = ok(call("GET", url + "/.well-known/agent.json", readerKey, null)).json();
        assertEquals("DSS Agent Helper", card.get("name").getAsString());
        assertEquals("A2A." + agent, card.getAsJsonArray("skills").get(0).getAsJsonObject().get("id").getAsString());
        List<String> transports = new ArrayList<>();
        for (JsonElement i : card.getAsJsonArray("additionalInterfaces")) {
            transports.add(i.getAsJsonObject().get("transport").getAsString());
            assertEquals(card.get("url").getAsString(), i.getAsJsonObject().get("url").getAsString());
        }
        assertEquals(List.of("HTTP+JSON", "JSONRPC"), transports);
        assertEquals("DSS Agent Helper", rpc(url, readerKey, "agent/card", "{}").json().getAsJsonObject("result").get("name").getAsString());
    }

    @Test
    void sendMessageAndGetTaskREST() throws Exception {
        JsonObject task = ok(call("POST", url + "/v1/message:send", readerKey, restMessage(null, QUESTION, ""))).json().getAsJsonObject("task");
        assertEquals("TASK_STATE_COMPLETED", task.getAsJsonObject("status").get("state").getAsString());
        JsonObject got = ok(call("GET", url + "/v1/tasks/" + task.get("id").getAsString(), readerKey, null)).json();
        JsonObject artifact = got.getAsJsonArray("artifacts").get(0).getAsJsonObject();
        assertEquals("raw_answer_text", artifact.get("artifactId").getAsString());
        assertEquals(QUESTION + ".", text(artifact, "parts"));
        assertEquals(404, call("GET", url + "/v1/tasks/nope", readerKey, null).status());
    }

    @Test
    void sendMessageAndGetTaskJSONRPC() throws Exception {
        JsonObject task = rpc(url, readerKey, "message/send", rpcMessage("hello world")).json().getAsJsonObject("result");
        assertEquals("task", task.get("kind").getAsString());
        JsonObject got = rpc(url, readerKey, "tasks/get", "{\"id\":\"" + task.get("id").getAsString() + "\"}").json().getAsJsonObject("result");
        assertEquals("completed", got.getAsJsonObject("status").get("state").getAsString());
        assertEquals("hello world.", text(got.getAsJsonArray("artifacts").get(0).getAsJsonObject(), "parts"));
    }

    @Test
    void streamMessageSendsEventsInOrder() throws Exception {
        List<JsonObject> rest = events(ok(call("POST", url + "/v1/message:stream", readerKey, restMessage(null, QUESTION, ""))));
        assertEquals("TASK_STATE_SUBMITTED", rest.get(0).getAsJsonObject("statusUpdate").getAsJsonObject("status").get("state").getAsString());
        assertEquals("TASK_STATE_WORKING", rest.get(1).getAsJsonObject("statusUpdate").getAsJsonObject("status").get("state").getAsString());
        JsonObject last = rest.get(rest.size() - 1).getAsJsonObject("statusUpdate");
        assertEquals("TASK_STATE_COMPLETED", last.getAsJsonObject("status").get("state").getAsString());
        assertTrue(last.get("final").getAsBoolean());
        StringBuilder streamed = new StringBuilder();
        for (int i = 2; i < rest.size() - 1; i++) {
            JsonObject u = rest.get(i).getAsJsonObject("artifactUpdate");
            assertEquals(i > 2, u.has("append"), "only the first text chunk starts the artifact");
            streamed.append(text(u.getAsJsonObject("artifact"), "parts"));
        }
        assertEquals(QUESTION + ".", streamed.toString());

        List<String> kinds = new ArrayList<>();
        for (JsonObject e : events(rpc(url, readerKey, "message/stream", rpcMessage(QUESTION)))) {
            JsonObject r = e.getAsJsonObject("result");
            kinds.add(r.get("kind").getAsString() + (r.has("status") ? ":" + r.getAsJsonObject("status").get("state").getAsString() : ""));
        }
        assertEquals(List.of("status-update:submitted", "status-update:working"), kinds.subList(0, 2));
        assertEquals("status-update:completed", kinds.get(kinds.size() - 1));
        assertTrue(kinds.subList(2, kinds.size() - 1).stream().allMatch("artifact-update"::equals), kinds.toString());
    }

    @Test
    void cancelTask() throws Exception {
        // A new agent: its kernel starts on this first query, so the task is still running when cancelled
        String path = agentURL(createAgent("Slow starter", "customllm:a2allm:chat-1"));
        JsonObject task = ok(call("POST", path + "/v1/message:send", readerKey, restMessage(null, QUESTION, ",\"configuration\":{\"blocking\":false}")))
                .json().getAsJsonObject("task");
        String tasks = path + "/v1/tasks/" + task.get("id").getAsString();
        assertEquals("TASK_STATE_CANCELLED", ok(call("POST", tasks + ":cancel", readerKey, null)).json().getAsJsonObject("status").get("state").getAsString());
        assertEquals("TASK_STATE_CANCELLED", ok(call("GET", tasks, readerKey, null)).json().getAsJsonObject("status").get("state").getAsString());
        // A finished task cannot be cancelled
        assertEquals(409, call("POST", tasks + ":cancel", readerKey, null).status());
        assertEquals(-32002, rpc(path, readerKey, "tasks/cancel", "{\"id\":\"" + task.get("id").getAsString() + "\"}").json().getAsJsonObject("error").get("code").getAsInt());
    }

    @Test
    void historyIsKeptPerContextAndUser() throws Exception {
        String id = createAgent("Rememberer", "customllm:a2allm:chat-1");
        String path = agentURL(id);
        ok(call("POST", path + "/v1/message:send", readerKey, restMessage("ctx-h", "first question", "")));
        ok(call("POST", path + "/v1/message:send", readerKey, restMessage("ctx-h", "second question", "")));
        ok(call("POST", path + "/v1/message:send", adminKey(), restMessage("ctx-h", "other user", "")));
        ok(call("POST", path + "/v1/message:send", readerKey, restMessage("ctx-other", "other context", "")));
        // The agent is queried with the context's history: user, assistant, user on the second turn
        List<Integer> sizes = new ArrayList<>();
        for (String l : Files.readAllLines(new File(System.getenv("DIP_HOME"), "run/audit/audit.log").toPath())) {
            JsonObject o = JsonParser.parseString(l).getAsJsonObject();
            if (o.has("llmId") && ("agent:" + id).equals(o.get("llmId").getAsString())) sizes.add(o.get("messages").getAsInt());
        }
        assertEquals(List.of(1, 3, 1, 1), sizes);
    }

    @Test
    void pushNotificationConfigsAreRefusedAsTheCardAdvertises() throws Exception {
        String task = ok(call("POST", url + "/v1/message:send", readerKey, restMessage(null, QUESTION, ""))).json().getAsJsonObject("task").get("id").getAsString();
        assertFalse(ok(call("GET", url + "/.well-known/agent-card.json", readerKey, null)).json().getAsJsonObject("capabilities").get("pushNotifications").getAsBoolean());
        assertEquals(501, call("POST", url + "/v1/tasks/" + task + "/pushNotificationConfigs", readerKey, "{\"parent\":\"tasks/" + task
                + "\",\"configId\":\"p1\",\"config\":{\"name\":\"tasks/" + task + "/pushNotificationConfigs/p1\",\"pushNotificationConfig\":{\"id\":\"p1\",\"url\":\"http://localhost:9/hook\"}}}").status());
        assertEquals(501, call("GET", url + "/v1/tasks/" + task + "/pushNotificationConfigs/p1", readerKey, null).status());
        assertEquals(-32003, rpc(url, readerKey, "tasks/pushNotificationConfig/set", "{\"taskId\":\"" + task
                + "\",\"pushNotificationConfig\":{\"url\":\"http://localhost:9/hook\"}}").json().getAsJsonObject("error").get("code").getAsInt());
        assertEquals(-32003, rpc(url, readerKey, "tasks/pushNotificationConfig/get", "{\"id\":\"" + task + "\"}").json().getAsJsonObject("error").get("code").getAsInt());
    }

    @Test
    void unknownAgentAndCallersWithoutRights() throws Exception {
        assertEquals(404, call("GET", P + "agents/nope/a2a/.well-known/agent-card.json", adminKey(), null).status());
        assertEquals(403, call("GET", url + "/.well-known/agent-card.json", outsiderKey, null).status());
        assertEquals(403, call("POST", url + "/v1/message:send", outsiderKey, restMessage(null, QUESTION, "")).status());
        assertEquals(403, call("POST", url, outsiderKey, "{\"jsonrpc\":\"2.0\",\"id\":\"1\",\"method\":\"message/send\",\"params\":" + rpcMessage("hi") + "}").status());
        assertEquals(403, call("GET", url + "/.well-known/agent-card.json", null, null).status());
    }

    @Test
    void failedAgentQueryIsAnError() throws Exception {
        String path = agentURL(createAgent("No LLM", ""));
        assertEquals(500, call("POST", path + "/v1/message:send", readerKey, restMessage(null, QUESTION, "")).status());
        assertTrue(rpc(path, readerKey, "message/send", rpcMessage(QUESTION)).json().has("error"));
    }
}
