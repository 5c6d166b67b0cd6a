/*
 * Drives the connection admin and user routes against a real PostgreSQL database and a local
 * Python stub service. start creates shared connection pg-int, a plain user key and two linked
 * tables. It then launches the stub, reads its port from the stub's first output line and waits
 * for the external catalog to finish initialising. Tests share these and add connections of their
 * own; stop ends the stub. Connection definitions are built as JSON strings and URL-encoded into
 * the data query parameter.
 */
package com.daltetra.dip.server.controllers;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.catalog.external.ExternalDataCatalogService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Needs the PostgreSQL server that .ci/run sets up, and python3 for stubs/service_stub.py. */
class ConnectionsControllerTest {
    /**
     * A is the admin route prefix; C is the prefix plain users may call.
     */
    static final String A = "/api/admin/connections/", C = "/api/connections/";
    /**
     * The stub process, kept so stop can destroy it.
     */
    static Process service;
    /**
     * Port the stub chose, parsed from its first output line.
     */
    static int servicePort;
    static String userKey;

    /**
     * Definitions and requests travel as query parameters, so the JSON must be URL-encoded.
     */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /**
     * Builds a PostgreSQL definition from the DIP_TEST_PG_* variables, falling back to defaults.
     * The password is a parameter so tests can supply a wrong one, and the port is left unquoted
     * so it is a JSON number.
     */
    static String pgData(String password) {
        return "{\"type\":\"PostgreSQL\",\"params\":{\"host\":\"" + BackendHarness.env("DIP_TEST_PG_HOST", "localhost") + "\",\"port\":"
                + BackendHarness.env("DIP_TEST_PG_PORT", "5432") + ",\"db\":\"" + BackendHarness.env("DIP_TEST_PG_DATABASE", "dip_test")
                + "\",\"user\":\"" + BackendHarness.env("DIP_TEST_PG_USER", "dip_test") + "\",\"password\":\"" + password + "\"}}";
    }

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        BackendHarness.createPostgreSQLConnection("pg-int");
        userKey = BackendHarness.createUserWithKey("conn-int-user");
        // Tables are dropped child first because the child references the parent; this lets start
        // run again on a database left by an earlier run.
        try (Connection c = BackendHarness.pg(); Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS conn_int_child");
            st.execute("DROP TABLE IF EXISTS conn_int_parent");
            st.execute("CREATE TABLE conn_int_parent (id INT PRIMARY KEY, label TEXT)");
            st.execute("CREATE TABLE conn_int_child (id INT PRIMARY KEY, parent_id INT REFERENCES conn_int_parent(id))");
        }
        // Port 0 lets the stub choose a free port, and its stderr goes to the test output. The key
        // and model list given here are what testOutsideService checks.
        service = new ProcessBuilder("python3", new File("../stubs/service_stub.py").getAbsolutePath(), "--port", "0",
                "--api-key", "k-123", "--models", "gpt-x,gpt-y").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the stub prints its first line. The second space-separated token is parsed
        // as the port; if the stub exits first, readLine gives null and start fails.
        String line = new BufferedReader(new InputStreamReader(service.getInputStream(), StandardCharsets.UTF_8)).readLine();
        servicePort = Integer.parseInt(line.split(" ")[1]);
        // Indexing waits for the external catalog's first indexing
        ExternalDataCatalogService catalog = SpringUtils.getBean(ExternalDataCatalogService.class);
        // Polls every 100 ms, at most 300 times (about 30 seconds); after that start goes on
        // regardless.
        for (int i = 0; i < 300 && !catalog.isInitialized(); i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stop() {
        // Guarded because start may fail before the process is assigned.
        if (service != null) service.destroy();
    }

    @Test
    void listTablesAndFields() throws Exception {
        // Table names come back already quoted inside a JSON string, so the check looks for
        // escaped quotes.
        JsonArray tables = JsonParser.parseString(ok(call("GET", C + "list-sql-tables?projectKey=ANY&connectionName=pg-int&schema=public", adminKey(), null)).body()).getAsJsonArray();
        assertTrue(tables.toString().contains("\\\"public\\\".\\\"conn_int_parent\\\""), tables.toString());
        String req = "{\"tables\":[{\"schema\":\"public\",\"table\":\"conn_int_parent\"}]}";
        JsonArray fields = JsonParser.parseString(ok(call("GET", C + "list-sql-fields?name=pg-int&tables=" + enc(req), adminKey(), null)).body()).getAsJsonArray();
        // conn_int_parent has two columns, id then label, so label is at index 1.
        assertEquals(2, fields.size(), fields.toString());
        assertEquals("label", fields.get(1).getAsJsonObject().get("name").getAsString());
    }

    @Test
    void testPostgreSQL() throws Exception {
        // The route answers 200 whether or not the connection works; the outcome is in
        // connectionOK and connectionErrorMsg.
        JsonObject good = ok(call("POST", A + "test-postgresql?data=" + enc(pgData(BackendHarness.env("DIP_TEST_PG_PASSWORD", "dip_test"))), adminKey(), null)).json();
        assertTrue(good.get("connectionOK").getAsBoolean(), good.toString());
        JsonObject bad = ok(call("POST", A + "test-postgresql?data=" + enc(pgData("wrong")), adminKey(), null)).json();
        assertFalse(bad.get("connectionOK").getAsBoolean());
        assertTrue(bad.get("connectionErrorMsg").getAsString().contains("password"), bad.toString());
    }

    /**
     * Tests a connection of type OpenAI. The JSON is built by concatenation, so url and apiKey
     * must hold no quotes.
     */
    static JsonObject testOpenAI(String url, String apiKey) throws Exception {
        String data = "{\"type\":\"OpenAI\",\"params\":{\"url\":\"" + url + "\",\"apiKey\":\"" + apiKey + "\"}}";
        return ok(call("POST", A + "test-openai?data=" + enc(data), adminKey(), null)).json();
    }

    @Test
    void testOutsideService() throws Exception {
        // The stub accepts key k-123 and lists gpt-x and gpt-y, so the details are expected to
        // name gpt-y.
        JsonObject res = testOpenAI("http://localhost:" + servicePort + "/v1", "k-123");
        assertTrue(res.get("connectionOK").getAsBoolean(), res.toString());
        assertTrue(res.get("details").getAsString().contains("gpt-y"), res.toString());
        JsonObject refused = testOpenAI("http://localhost:" + servicePort + "/v1", "other");
        // A wrong key is rejected by the stub, and the route reports this as a message starting
        // with HTTP 401.
        assertTrue(refused.get("connectionErrorMsg").getAsString().startsWith("HTTP 401"), refused.toString());
        int closed;
        // Binds a free port and closes it at once, so nothing is expected to listen there when the
        // next call connects.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        JsonObject down = testOpenAI("http://localhost:" + closed + "/v1", "k-123");
        assertFalse(down.get("connectionOK").getAsBoolean());
        assertTrue(down.get("connectionErrorMsg").getAsString().contains("Connect"), down.toString());
    }

    @Test
    void oauthDiscoveryAndRegistration() throws Exception {
        // The RemoteMCP definition points at the stub, so discovery finds the stub's own
        // registration endpoint.
        String data = "{\"name\":\"mcp\",\"type\":\"RemoteMCP\",\"params\":{\"url\":\"http://localhost:" + servicePort + "/mcp\"}}";
        JsonObject discovered = ok(call("POST", A + "discover-oauth-config?data=" + enc(data), adminKey(), null)).json();
        JsonObject oauth2 = discovered.getAsJsonObject("oauth2");
        assertEquals("http://localhost:" + servicePort + "/register", oauth2.get("registrationEndpoint").getAsString());
        // The discovered config is sent back as the data to register. The redirect URI is expected
        // to be the external URL joined to the callback path.
        JsonObject dcr = ok(call("POST", A + "register-dynamic-oauth-client?dssExternalURL=" + enc("http://localhost:11200/")
                + "&data=" + enc(discovered.toString()), adminKey(), null)).json();
        assertTrue(dcr.get("clientId").getAsString().startsWith("client-"), dcr.toString());
        assertEquals("http://localhost:11200/dip-oauth2-callback",
                dcr.getAsJsonObject("registrationResponse").getAsJsonArray("redirect_uris").get(0).getAsString());
    }

    @Test
    void scanAndIndexThenReadMetadata() throws Exception {
        // FULL indexing limited to pg-int returns one entry, with a positive lastIndexDate.
        JsonArray indexed = JsonParser.parseString(ok(call("POST", "/publicapi/catalog/index", adminKey(),
                "{\"indexingMode\":\"FULL\",\"connectionNames\":[\"pg-int\"]}")).body()).getAsJsonArray();
        assertEquals(1, indexed.size(), indexed.toString());
        assertTrue(indexed.get(0).getAsJsonObject().get("lastIndexDate").getAsLong() > 0, indexed.toString());
        JsonObject metadata = ok(call("GET", A + "metadata", adminKey(), null)).json();
        assertFalse(metadata.getAsJsonObject("pg-int").getAsJsonObject("messages").get("error").getAsBoolean(), metadata.toString());
        JsonObject indexable = ok(call("GET", A + "list-indexable-connections", adminKey(), null)).json();
        assertTrue(indexable.getAsJsonArray("indexableConnections").toString().contains("pg-int"), indexable.toString());
        // Indexing leaves a JSON dump of the connection under DIP_HOME, and the child table must
        // be in it.
        File dump = new File(System.getenv("DIP_HOME"), "data-catalog/connections-dumps/pg-int.json");
        assertTrue(new String(java.nio.file.Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8).contains("conn_int_child"));
    }

    @Test
    void connectionRightsOfNonAdmins() throws Exception {
        // Inserts a name, usableBy ALLOWED and allowedGroups finance in front of "type" by string
        // replacement. The plain user is expected to be outside group finance.
        String restricted = pgData("x").replace("{\"type\"", "{\"name\":\"pg-restricted\",\"usableBy\":\"ALLOWED\",\"allowedGroups\":[\"finance\"],\"type\"");
        ok(call("POST", A + "save?creation=true&data=" + enc(restricted), adminKey(), null));
        JsonArray names = JsonParser.parseString(ok(call("GET", C + "get-names", userKey, null)).body()).getAsJsonArray();
        assertTrue(names.toString().contains("pg-int") && !names.toString().contains("pg-restricted"), names.toString());
        // A connection the user may not use is refused with 403 rather than hidden behind a 404.
        assertEquals(403, call("GET", C + "list-sql-tables?projectKey=ANY&connectionName=pg-restricted", userKey, null).status());
        assertEquals(403, call("GET", A + "list", userKey, null).status());
        assertEquals(403, call("GET", A + "metadata", userKey, null).status());
        // Admin routes refuse the plain user even when they name an existing connection.
        assertEquals(403, call("POST", A + "set-active-twitter-connection?name=pg-int", userKey, null).status());
    }

    @Test
    void aPlainUserCannotCreateAConnection() throws Exception {
        String mine = pgData("x").replace("{\"type\"", "{\"name\":\"pg-user-made\",\"type\"");
        assertEquals(403, call("POST", A + "save?creation=true&data=" + enc(mine), userKey, null).status());
        // The admin's 404 confirms that the refused save stored nothing.
        assertEquals(404, call("GET", A + "get?name=pg-user-made", adminKey(), null).status());
    }

    @Test
    void unknownConnectionOrKernel() throws Exception {
        assertEquals(404, call("GET", C + "list-sql-tables?projectKey=ANY&connectionName=nope", adminKey(), null).status());
        assertEquals(404, call("GET", A + "get?name=nope", adminKey(), null).status());
        // No connection named hf is made here, yet kernel status answers 200 with an empty list,
        // while killing an unknown kernel answers 404.
        JsonObject status = ok(call("GET", A + "huggingface-kernels-status?connectionName=hf", adminKey(), null)).json();
        assertEquals(0, status.getAsJsonArray("kernels").size());
        assertEquals(404, call("POST", A + "huggingface-kill-kernel?kernelId=k1", adminKey(), null).status());
    }
}
