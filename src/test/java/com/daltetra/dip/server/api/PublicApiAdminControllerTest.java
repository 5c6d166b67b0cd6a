/*
 * Exercises the instance administration routes of the public API: global API keys by id and by
 * secret, variables, custom audit events and log files, general settings and the side effects of
 * saving them, config cache invalidation, active notebooks, the govern integration, the nodes
 * directory and LLM cost counters. It also checks that a plain user is refused all of these
 * routes. General settings are shared by every test, so start takes a snapshot of them and
 * restoreSettings writes it back after the last test. Tests that point settings at a helper change
 * one field through saveSettings and clear it in a finally block. External services are played by
 * Python stub processes started by stub, and stubUrl reads the port each one listens on from its
 * first output line.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.llm.online.LLMCostLimitingCountersRepository;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicApiAdminControllerTest {
    static final String A = "/publicapi/admin/";
    static String userKey;
    static String settingsBefore;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        userKey = BackendHarness.createUserWithKey("admin-test-user");
        // Taken before any test changes the settings, so restoreSettings can put them back
        // whatever order the tests run in.
        settingsBefore = ok("GET", A + "general-settings", null).toString();
    }

    @AfterAll
    static void restoreSettings() throws Exception {
        ok("PUT", A + "general-settings", settingsBefore);
    }

    static JsonObject ok(String method, String path, String body) throws Exception {
        BackendHarness.Response r = call(method, path, adminKey(), body);
        assertEquals(200, r.status(), r.body());
        // Some admin routes answer with a body that is not a JSON object; for those, null is
        // returned, and callers use the result only for routes that return objects.
        return r.body().startsWith("{") ? r.json() : null;
    }

    /** Saves the general settings with the change applied. */
    static JsonObject saveSettings(String field, Object value) throws Exception {
        // Reads the current settings first so only the given field changes; Gson turns a null
        // value into JSON null, which is how the finally blocks clear a field.
        JsonObject gs = ok("GET", A + "general-settings", null);
        gs.add(field, com.daltetra.dip.utils.JSON.gson().toJsonTree(value));
        ok("PUT", A + "general-settings", gs.toString());
        return gs;
    }

    static Process stub(String name, String... args) throws Exception {
        String[] cmd = new String[3 + args.length];
        cmd[0] = "python3";
        cmd[1] = new File("../stubs/" + name).getAbsolutePath();
        // The stub is asked for port 0, and the port it actually uses is learned through stubUrl.
        cmd[2] = "--port=0";
        System.arraycopy(args, 0, cmd, 3, args.length);
        // Stub errors go to this process's stderr, while stdout stays a pipe so stubUrl can read
        // it.
        return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    static String stubUrl(Process p) throws Exception {
        // Blocks until the stub prints its first line, then takes the second space-separated token
        // as the port; if the stub never prints, this call never returns.
        return "http://localhost:" + new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().split(" ")[1];
    }

    @Test
    void globalKeysByIdAndByKey() throws Exception {
        // The creation response carries both the id used by the newer routes and the key secret
        // itself.
        JsonObject k = ok("POST", A + "global-api-keys", "{\"label\":\"k1\"}");
        String id = k.get("id").getAsString();
        assertEquals("k1", ok("GET", A + "global-api-keys/" + id, null).get("label").getAsString());
        // The key works, with the rights it has: none here
        assertEquals(403, call("GET", A + "variables", k.get("key").getAsString(), null).status());
        k.addProperty("label", "k2");
        ok("PUT", A + "global-api-keys/" + id, k.toString());
        assertEquals("k2", ok("GET", A + "global-api-keys/" + id, null).get("label").getAsString());
        k.addProperty("key", "dkuaps-other");
        // Changing the secret through an update is refused with 400.
        assertEquals(400, call("PUT", A + "global-api-keys/" + id, adminKey(), k.toString()).status());
        ok("DELETE", A + "global-api-keys/" + id, null);
        assertEquals(404, call("GET", A + "global-api-keys/" + id, adminKey(), null).status());

        // Deprecated routes, addressed by the secret
        assertEquals(400, call("POST", A + "globalAPIKeys", adminKey(), "{\"key\":\"dkuaps-forced-1\"}").status());
        JsonObject f = ok("POST", A + "globalAPIKeys?forceKey=true", "{\"key\":\"dkuaps-forced-1\",\"label\":\"f1\"}");
        assertEquals(f.get("id").getAsString(), ok("GET", A + "globalAPIKeys/dkuaps-forced-1", null).get("id").getAsString());
        f.addProperty("label", "f2");
        ok("PUT", A + "globalAPIKeys/dkuaps-forced-1", f.toString());
        assertEquals("f2", ok("GET", A + "globalAPIKeys/dkuaps-forced-1", null).get("label").getAsString());
        ok("DELETE", A + "globalAPIKeys/dkuaps-forced-1", null);
        assertEquals(404, call("GET", A + "globalAPIKeys/dkuaps-forced-1", adminKey(), null).status());
        // Deleting an unknown id also gives 404.
        assertEquals(404, call("DELETE", A + "global-api-keys/nope", adminKey(), null).status());
    }

    @Test
    void variablesLogsNodeInfoAndCustomAudit() throws Exception {
        ok("PUT", A + "variables", "{\"env\":\"test\"}");
        assertEquals("test", ok("GET", A + "variables", null).get("env").getAsString());

        ok("POST", A + "audit/custom/my-event", "{\"x\":1}");
        String audit = Files.readString(ApplicationConfigurator.getFile("run", "audit", "audit.log").toPath());
        // The custom event is written to audit.log with the path segment as customMsgType and the
        // request body as customMsgParams.
        assertTrue(audit.contains("\"customMsgType\":\"my-event\",\"customMsgParams\":{\"x\":1}"), audit);

        String logs = call("GET", A + "logs", adminKey(), null).body();
        // Log names are relative to the log folder, so the audit log is listed as audit/audit.log
        // and fetched by that same path.
        assertTrue(logs.contains("\"name\":\"backend.log\"") && logs.contains("\"name\":\"audit/audit.log\""), logs);
        assertTrue(ok("GET", A + "logs/audit/audit.log", null).get("content").getAsString().contains("my-event"));
        assertEquals(404, call("GET", A + "logs/nope.log", adminKey(), null).status());

        assertTrue(call("GET", A + "get-node-type", adminKey(), null).body().contains("DESIGN"));
        assertTrue(call("GET", A + "get-node-id", adminKey(), null).body().contains(ApplicationConfigurator.getNodeId()));
    }

    @Test
    void settingsSavedRestartTheGraphiteReporter() throws Exception {
        // A local socket on a free port plays the metrics server; it only has to accept one
        // connection and read one line.
        try (ServerSocket graphite = new ServerSocket(0)) {
            // The one-second interval is saved before the server address, so the reporter
            // restarted by the address change reports soon after; the connection arrives only if
            // saving settings restarts the reporter.
            saveSettings("graphiteReportingIntervalSeconds", 1);
            saveSettings("graphiteServerUrl", "localhost:" + graphite.getLocalPort());
            assertEquals("localhost:" + graphite.getLocalPort(), ok("GET", A + "general-settings", null).get("graphiteServerUrl").getAsString());
            // Fails the test after 10 seconds if no report connects.
            graphite.setSoTimeout(10000);
            try (Socket s = graphite.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                // The first line must start with a metric path made of dip, the node id and
                // jvm.heap.used, followed by a space.
                assertTrue(line.startsWith("dip." + ApplicationConfigurator.getNodeId() + ".jvm.heap.used "), line);
            }
        } finally {
            // Clearing the URL even on failure keeps later tests from running a reporter aimed at
            // the closed socket.
            saveSettings("graphiteServerUrl", null);
        }
    }

    @Test
    void configCacheInvalidated() throws Exception {
        // Seeds a known value, so the cached value differs from the one each pass of the loop
        // writes.
        saveSettings("studioMailAddress", "saved");
        File f = ApplicationConfigurator.getFile("config", "general-settings.json");
        for (String route : new String[] {"invalidate-config-cache?path=general-settings.json", "invalidate-config-common-files-cache"}) {
            // Each pass edits the file on disk directly, bypassing the API, then proves the API
            // still serves the cached value before invalidating it.
            JsonObject onDisk = JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject();
            onDisk.addProperty("studioMailAddress", route);
            Files.writeString(f.toPath(), onDisk.toString());
            // Changed outside the program: seen once the cache is invalidated
            assertNotEquals(route, String.valueOf(ok("GET", A + "general-settings", null).get("studioMailAddress")).replace("\"", ""));
            // Either the path-scoped route or the common-files route must make the next read see
            // the value on disk; in the second pass, the cached value is the one the first pass
            // wrote.
            ok("POST", A + route, null);
            assertEquals(route, ok("GET", A + "general-settings", null).get("studioMailAddress").getAsString());
        }
    }

    @Test
    void activeNotebooksOfTheInstance() throws Exception {
        Process jupyter = stub("jupyter_stub.py");
        try {
            String url = stubUrl(jupyter);
            saveSettings("jupyterServerUrl", url);
            SerializedProject p = new SerializedProject();
            p.projectKey = p.name = "ADMNB";
            BackendHarness.createProject(p);
            // Notebook files are written straight into the project's config through one write
            // transaction, committed as a single change.
            try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
                // Only nb has a kernelspec; idle gets no session below and must not be listed.
                t.writeString("projects/ADMNB/ipython_notebooks/nb.ipynb", "{\"metadata\":{\"kernelspec\":{\"name\":\"python3\"}},\"cells\":[]}");
                t.writeString("projects/ADMNB/ipython_notebooks/idle.ipynb", "{\"metadata\":{},\"cells\":[]}");
                t.commit("Notebooks");
            }
            // Opens a session for nb directly on the stub, and the admin route is then expected to
            // list only that notebook.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/api/sessions")).POST(HttpRequest.BodyPublishers.ofString(
                    "{\"path\":\"ADMNB/nb.ipynb\",\"name\":\"someone\",\"kernel\":{\"name\":\"python3\"}}")).build(), HttpResponse.BodyHandlers.ofString());
            var active = JsonParser.parseString(call("GET", A + "notebooks", adminKey(), null).body()).getAsJsonArray();
            assertEquals(1, active.size(), active.toString());
            JsonObject nb = active.get(0).getAsJsonObject();
            assertEquals("nb", nb.get("name").getAsString());
            assertEquals("python", nb.get("language").getAsString());
            assertEquals("someone", nb.getAsJsonArray("activeSessions").get(0).getAsJsonObject().get("sessionCreator").getAsString());
        } finally {
            // Runs even if an assertion failed, so later tests do not query a stopped stub.
            saveSettings("jupyterServerUrl", null);
            jupyter.destroy();
        }
    }

    /** The result of the task the call answered, once done (a task done within the call came with it). */
    static JsonObject finalResult(JsonObject fr) throws Exception {
        // alive being false means the task ended within the call and its result is inline;
        // otherwise the method blocks on FutureService and converts the final response's result.
        if (!fr.get("alive").getAsBoolean()) return fr.getAsJsonObject("result");
        return JSON.toJsonObject(SpringUtils.getBean(FutureService.class).waitForFinalResponse(fr.get("jobId").getAsString()).result);
    }

    @Test
    void governSyncReceivedByTheGovernNode() throws Exception {
        // Before any govern settings are saved, a sync is refused with 400.
        assertEquals(400, call("POST", A + "govern-integration-sync", adminKey(), null).status());
        Process govern = stub("govern_stub.py", "--api-key", "gk");
        try {
            String url = stubUrl(govern);
            // The settings carry the stub's URL and the same API key the stub was started with.
            saveSettings("governIntegrationSettings", JsonParser.parseString("{\"enabled\":true,\"nodeExternalUrl\":\"" + url + "\",\"apiKey\":\"gk\"}"));
            assertEquals(url, ok("GET", A + "get-govern-node-ref", null).get("nodeExternalUrl").getAsString());
            SerializedProject p = new SerializedProject();
            p.projectKey = p.name = "ADMGOV";
            BackendHarness.createProject(p);
            // An unknown project key gives 404.
            assertEquals(404, call("POST", A + "govern-integration-sync?projectKey=NOPE", adminKey(), null).status());

            // One item is expected for the project; finalResult waits for the sync if it runs as a
            // background task.
            assertEquals(1, finalResult(ok("POST", A + "govern-integration-sync?projectKey=ADMGOV", null)).get("sentItems").getAsInt());
            // The stub is queried directly, with the same key as a Bearer token, for the items it
            // received from this node.
            String items = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/api/items?nodeId=" + ApplicationConfigurator.getNodeId()))
                    .header("Authorization", "Bearer gk").build(), HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(items.contains("\"key\": \"ADMGOV\"") && items.contains("\"scope\": \"projects\""), items);

            assertEquals("deployer", finalResult(ok("POST", A + "govern-integration-deployer-sync", null)).get("scope").getAsString());
        } finally {
            // An empty object replaces the govern settings, so later tests do not reach the
            // stopped stub.
            saveSettings("governIntegrationSettings", new JsonObject());
            govern.destroy();
        }
    }

    @Test
    void nodesDirectoryAndLLMCounters() throws Exception {
        ok("PUT", A + "nodes-directory", "{\"enabled\":true,\"nodes\":[{\"nodeId\":\"auto1\",\"nodeType\":\"AUTOMATION\"}]}");
        // The saved nodes directory is checked on disk in config/nodes-directory.json.
        assertTrue(Files.readString(ApplicationConfigurator.getFile("config", "nodes-directory.json").toPath()).contains("auto1"));

        try (Connection c = SpringUtils.getBean(LLMCostLimitingCountersRepository.class).getConnection(); Statement s = c.createStatement()) {
            // Three rows for one quota: two allowed, costing 0.5 and 0.25, and one blocked,
            // costing 9. Only allowed cost adds up, 0.5 + 0.25 = 0.75, with 2 allowed and 1
            // blocked query counted.
            s.execute("INSERT INTO llm_cost_limiting_counters VALUES ('q1', 'Quota 1', 0.5, FALSE, 1), ('q1', 'Quota 1', 0.25, FALSE, 2), ('q1', 'Quota 1', 9, TRUE, 3)");
        }
        JsonObject counter = ok("GET", A + "llm-cost-limiting/counters", null).getAsJsonArray("counters").get(0).getAsJsonObject();
        assertEquals(0.75, counter.get("accruedCost").getAsDouble());
        assertEquals(2, counter.get("allowedQueries").getAsInt());
        assertEquals(1, counter.get("blockedQueries").getAsInt());
    }

    @Test
    void adminOnlyRoutes() throws Exception {
        for (String route : new String[] {"GET global-api-keys", "POST global-api-keys", "GET variables", "PUT variables", "GET logs",
                "GET logs/backend.log", "GET general-settings", "PUT general-settings", "PUT nodes-directory", "GET notebooks",
                "POST invalidate-config-cache?path=users.json", "POST invalidate-config-common-files-cache", "GET get-node-type", "GET get-node-id", "GET get-govern-node-ref",
                "GET llm-cost-limiting/counters", "POST govern-integration-sync", "POST audit/custom/x"}) {
            String[] r = route.split(" ");
            // Each entry is split at the space into method and path; calls other than GET carry an
            // empty JSON object as their body, and every route must answer a plain user with 403.
            assertEquals(403, call(r[0], A + r[1], userKey, r[0].equals("GET") ? null : "{}").status(), route);
        }
    }
}
