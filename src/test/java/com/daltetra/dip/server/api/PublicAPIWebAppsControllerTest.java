/*
 * Tests the webapp routes: create or update by PUT, trust, backend restart and stop, backend
 * state, ticket exchange, and licence and permission errors. Setup writes a plugin webapp "echo"
 * under DIP_HOME/plugins/dev/myplugin with a Python backend, so the type "webapp_myplugin_echo"
 * resolves, and grants a reader READ_CONF on project WAP. Backend restarts return a future that
 * result polls until it ends; tests then talk to the backend's reported port directly over HTTP.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIWebAppsControllerTest {
    static final String P = "/publicapi/projects/WAP/webapps/";
    /**
     * A Python HTTP server on DKU_BACKEND_PORT that answers /ticket with DKU_API_TICKET and any
     * other path with "hello from " plus DKU_WEBAPP_ID; the flushed "backend up" line is what the
     * state check looks for in the log.
     */
    static final String BACKEND = "import os\nfrom http.server import BaseHTTPRequestHandler, HTTPServer\n"
            + "class H(BaseHTTPRequestHandler):\n    def do_GET(self):\n        b = (os.environ['DKU_API_TICKET'] if self.path == '/ticket' else 'hello from ' + os.environ['DKU_WEBAPP_ID']).encode()\n"
            + "        self.send_response(200)\n        self.end_headers()\n        self.wfile.write(b)\n"
            + "print('backend up', flush=True)\nHTTPServer(('localhost', int(os.environ['DKU_BACKEND_PORT'])), H).serve_forever()\n";
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        // Needs DIP_HOME set in the environment; mkdirs is a no-op when the directory already
        // exists.
        File plugin = new File(System.getenv("DIP_HOME"), "plugins/dev/myplugin/webapps/echo");
        plugin.mkdirs();
        Files.writeString(new File(plugin, "webapp.json").toPath(), "{\"meta\":{\"label\":\"Echo\"}}");
        Files.writeString(new File(plugin, "backend.py").toPath(), BACKEND);
        readerKey = PublicAPIJupyterNotebooksControllerTest.webContentUser("wa-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = p.name = "WAP";
        p.owner = "admin";
        p.permissions.add(BackendHarness.item("wa-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
    }

    static String webapp(String id, String type) {
        // backendEnabled is true so a restart launches the script, and the config greeting "hi" is
        // read back in updateTrustAndRunTheBackend.
        return "{\"id\":\"" + id + "\",\"projectKey\":\"WAP\",\"name\":\"" + id + "\",\"type\":\"" + type
                + "\",\"params\":{\"backendEnabled\":true,\"config\":{\"greeting\":\"hi\"}}}";
    }

    static JsonObject ok(String method, String path, String body) throws Exception {
        BackendHarness.Response r = call(method, path, adminKey(), body);
        assertEquals(200, r.status(), r.body());
        // An empty body yields null, which callers that ignore the result, such as stop, never
        // dereference.
        return r.body().isEmpty() ? null : JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /** The result of the future once it has ended. */
    static JsonObject result(JsonObject future) throws Exception {
        // Polls up to 200 times with 100 ms sleeps, about 20 s, before failing.
        for (int i = 0; i < 200; i++) {
            JsonObject f = ok("GET", "/publicapi/futures/" + future.get("jobId").getAsString(), null);
            if (!f.get("alive").getAsBoolean()) return f.getAsJsonObject("result");
            Thread.sleep(100);
        }
        throw new AssertionError("Future still running");
    }

    @Test
    void updateTrustAndRunTheBackend() throws Exception {
        // A PUT on an id that does not exist yet reports created true.
        assertTrue(ok("PUT", P + "w1", webapp("w1", "webapp_myplugin_echo")).get("created").getAsBoolean());
        assertTrue(call("GET", P, adminKey(), null).body().contains("\"id\":\"w1\""));
        assertEquals("hi", ok("GET", P + "w1", null).getAsJsonObject("params").getAsJsonObject("config").get("greeting").getAsString());

        JsonObject trust = ok("POST", P + "w1/actions/trust?trustForEverybody=true", null);
        assertTrue(trust.get("trusted").getAsBoolean());
        assertTrue(trust.get("trustedForEverybody").getAsBoolean());
        assertEquals(1, trust.getAsJsonArray("trustedBy").size()); // the writer, when updating

        // The ended future's result carries the backend's state, port and pid.
        JsonObject s = result(ok("PUT", P + "w1/backend/actions/restart", null));
        assertEquals("RUNNING", s.get("state").getAsString(), s.toString());
        // The root path answers with the webapp id, showing the backend got DKU_WEBAPP_ID set to
        // w1.
        assertEquals("hello from w1", HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + s.get("port").getAsInt()))
                .build(), HttpResponse.BodyHandlers.ofString()).body());
        assertTrue(ok("GET", P + "w1/backend/state", null).toString().contains("backend up"));
        // Readers get the state without the log
        assertFalse(call("GET", P + "w1/backend/state", readerKey, null).body().contains("logTail"));

        ok("PUT", P + "w1/backend/actions/stop", null);
        assertEquals("STOPPED", ok("GET", P + "w1/backend/state", null).get("state").getAsString());
        // The reported pid must no longer be alive; a missing process handle counts as dead.
        assertFalse(ProcessHandle.of(s.get("pid").getAsLong()).map(ProcessHandle::isAlive).orElse(false));
    }

    @Test
    void backendTicketIsExchangedForABrowserCaller() throws Exception {
        ok("PUT", P + "w4", webapp("w4", "webapp_myplugin_echo"));
        // Trust without the query parameter, for the calling user only.
        ok("POST", P + "w4/actions/trust", null);
        JsonObject s = result(ok("PUT", P + "w4/backend/actions/restart", null));
        // The backend's /ticket path returns the ticket it was started with.
        String ticket = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + s.get("port").getAsInt() + "/ticket")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // Sent without an API key: the ticket header vouches for the backend, and the body carries
        // the browser's Authorization header with the reader's key.
        HttpRequest exchange = HttpRequest.newBuilder(URI.create(BackendHarness.baseUrl() + "/publicapi/auth/ticket-from-browser-headers"))
                .header("x-dku-apiticket", ticket).POST(HttpRequest.BodyPublishers.ofString("{\"Authorization\":\"Bearer " + readerKey + "\"}")).build();
        HttpResponse<String> r = HttpClient.newHttpClient().send(exchange, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        ok("PUT", P + "w4/backend/actions/stop", null);
        // The same exchange after stopping the backend answers 403, so the ticket only works while
        // its backend runs.
        assertEquals(403, HttpClient.newHttpClient().send(exchange, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void licenceRightsAndErrors() throws Exception {
        // Type STANDARD is refused by the licence with 403 before anything is stored.
        BackendHarness.Response r = call("PUT", P + "std", adminKey(), webapp("std", "STANDARD"));
        assertEquals(403, r.status());
        assertTrue(r.body().contains("not available in your license"), r.body());
        ok("PUT", P + "w3", webapp("w3", "webapp_myplugin_echo"));
        // The reader may neither write the webapp nor trust it.
        assertEquals(403, call("PUT", P + "w3", readerKey, webapp("w3", "webapp_myplugin_echo")).status());
        assertEquals(403, call("POST", P + "w3/actions/trust?trustForEverybody=true", readerKey, null).status());
        // A body naming "other" under URL w3 answers 400.
        assertEquals(400, call("PUT", P + "w3", adminKey(), webapp("other", "webapp_myplugin_echo")).status());
        // A missing webapp: 404 from the backend routes and trust; the plain get answers a bad argument
        assertEquals(404, call("GET", P + "nope/backend/state", adminKey(), null).status());
        assertEquals(404, call("POST", P + "nope/actions/trust", adminKey(), null).status());
        assertEquals(400, call("GET", P + "nope", adminKey(), null).status());
    }
}
