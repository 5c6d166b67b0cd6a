/*
 * Tests the project notebooks REST API, and its older notebooks routes, against a Python Jupyter
 * server process whose URL is saved in the general settings. start launches that process and reads
 * its port from the first line it prints. It then saves the URL and creates user nb-reader in a
 * group allowed to create active web content and write code. Last it creates project NBK, where
 * that user has READ_CONF. Tests create notebooks as admin, then check the JSON answers, the
 * .ipynb files under DIP_HOME, and sessions opened by posting to the Jupyter server directly.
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
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIJupyterNotebooksControllerTest {
    /**
     * Base path for the notebooks of project NBK; a notebook name is appended straight after the
     * slash.
     */
    static final String P = "/publicapi/projects/NBK/jupyter-notebooks/";
    static Process jupyter;
    static String jupyterUrl;
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        // Port 0 is passed to the script and the real port is read below from its standard output;
        // its error stream goes to the test's console.
        jupyter = new ProcessBuilder("python3", new File("../stubs/jupyter_stub.py").getAbsolutePath(), "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Only the first line is read, and its second space-separated word is taken as the port.
        String line = new BufferedReader(new InputStreamReader(jupyter.getInputStream())).readLine();
        jupyterUrl = "http://localhost:" + line.split(" ")[1];
        // The server URL lives in the global general settings, read, changed, saved and committed
        // in one write transaction begun with a null user.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            GeneralSettingsDAO dao = SpringUtils.getBean(GeneralSettingsDAO.class);
            GeneralSettingsDAO.GeneralSettings gs = dao.read();
            gs.jupyterServerUrl = jupyterUrl;
            dao.save(gs);
            t.commit("Jupyter server");
        }
        readerKey = webContentUser("nb-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = p.name = "NBK";
        p.owner = "admin";
        // READ_CONF lets nb-reader read notebooks but not write them, as rightsLicenceAndErrors
        // checks.
        p.permissions.add(BackendHarness.item("nb-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
    }

    @AfterAll
    static void stop() {
        jupyter.destroy();
    }

    /** A user in a group that may create active web content and write code, and a key of the user's. */
    static String webContentUser(String login) throws Exception {
        // The group and the user are created and committed together; the key is requested
        // afterwards through the admin API. Each group is named web- plus the login.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            UsersDAO dao = SpringUtils.getBean(UsersDAO.class);
            UsersDAO.Group g = new UsersDAO.Group();
            g.name = "web-" + login;
            g.mayCreateActiveWebContent = g.mayWriteSafeCode = true;
            dao.createGroup(g);
            UsersDAO.User u = new UsersDAO.User();
            u.login = login;
            u.groups.add(g.name);
            dao.createUser(u);
            t.commit("Test user " + login);
        }
        return call("POST", "/publicapi/admin/personal-api-keys/", adminKey(), "{\"user\":\"" + login + "\"}").json().get("key").getAsString();
    }

    /**
     * Builds a one-cell notebook whose kernelspec language is the argument, tagged t1, with one
     * output of 2 and execution count 1, so clearing outputs has something to clear.
     */
    static String notebook(String language) {
        return "{\"metadata\":{\"kernelspec\":{\"name\":\"python3\",\"display_name\":\"Py\",\"language\":\"" + language + "\"},\"tags\":[\"t1\"]},"
                + "\"cells\":[{\"cell_type\":\"code\",\"source\":\"1+1\",\"metadata\":{},\"execution_count\":1,"
                + "\"outputs\":[{\"output_type\":\"execute_result\",\"data\":{\"text/plain\":\"2\"}}]}]}";
    }

    /**
     * Calls as admin, fails on any status but 200, and returns the body text.
     */
    static String ok(String method, String path, String body) throws Exception {
        BackendHarness.Response r = call(method, path, adminKey(), body);
        assertEquals(200, r.status(), r.body());
        return r.body();
    }

    /**
     * First cell of the named notebook, as read back through the API.
     */
    static JsonObject cell(String name) throws Exception {
        return JsonParser.parseString(ok("GET", P + name, null)).getAsJsonObject().getAsJsonArray("cells").get(0).getAsJsonObject();
    }

    @Test
    void createReadWriteClearOutputsAndDelete() throws Exception {
        ok("POST", P + "nb1", notebook("python"));
        // Where the notebook is stored under DIP_HOME, so the file itself can be checked.
        File file = new File(System.getenv("DIP_HOME"), "config/projects/NBK/ipython_notebooks/nb1.ipynb");
        // The first listed item must be nb1, with the language and tags taken from its metadata.
        JsonObject item = JsonParser.parseString(ok("GET", P, null)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("nb1", item.get("name").getAsString());
        assertEquals("python", item.get("language").getAsString());
        assertEquals("t1", item.getAsJsonArray("tags").get(0).getAsString());

        ok("PUT", P + "nb1", notebook("python").replace("1+1", "2*3"));
        assertEquals("2*3", cell("nb1").get("source").getAsString());
        // Clearing outputs must empty the outputs array and write execution_count as null in the
        // file.
        ok("DELETE", P + "nb1/outputs", null);
        assertEquals(0, cell("nb1").getAsJsonArray("outputs").size());
        assertTrue(Files.readString(file.toPath()).contains("\"execution_count\": null"));

        ok("DELETE", P + "nb1", null);
        // Deleting the notebook removes its file.
        assertFalse(file.exists());
    }

    @Test
    void sessionListedWithItsKernelThenUnloaded() throws Exception {
        ok("POST", P + "nb2", notebook("python"));
        ok("POST", P + "nb3", notebook("python"));
        // The session is opened on the Jupyter server itself, for path NBK/nb2.ipynb with creator
        // someone; the server's reply is ignored.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(jupyterUrl + "/api/sessions")).POST(HttpRequest.BodyPublishers.ofString(
                "{\"path\":\"NBK/nb2.ipynb\",\"name\":\"someone\",\"kernel\":{\"name\":\"python3\"}}")).build(), HttpResponse.BodyHandlers.ofString());

        // Of nb2 and nb3, only nb2 has a session, so the active list holds one notebook.
        var active = JsonParser.parseString(ok("GET", P + "?active=true", null)).getAsJsonArray();
        assertEquals(1, active.size());
        assertEquals("nb2", active.get(0).getAsJsonObject().get("name").getAsString());
        JsonObject s = JsonParser.parseString(ok("GET", P + "nb2/sessions", null)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("python3", s.get("kernelName").getAsString());
        assertEquals("idle", s.get("kernelExecutionState").getAsString());
        assertEquals("someone", s.get("sessionCreator").getAsString());
        // Non-admins see only their own sessions
        assertEquals(0, JsonParser.parseString(call("GET", P + "nb2/sessions", readerKey, null).body()).getAsJsonArray().size());
        // The reader cannot unload the admin's session either: 403.
        assertEquals(403, call("DELETE", P + "nb2/sessions/" + s.get("sessionId").getAsString(), readerKey, null).status());

        // The deprecated API
        String old = "/publicapi/projects/NBK/notebooks/";
        assertEquals(1, JsonParser.parseString(ok("GET", old + "active", null)).getAsJsonArray().size());
        // The older routes read one notebook through the notebookName query parameter.
        assertEquals("python", JsonParser.parseString(ok("GET", old + "?notebookName=nb3", null)).getAsJsonObject().get("language").getAsString());
        // A session of another notebook is not unloaded through this one
        assertEquals(404, call("DELETE", old + "?notebookName=nb3&sessionId=" + s.get("sessionId").getAsString(), adminKey(), null).status());

        // Unloading through nb2 answers unloaded true; after that nb2 lists no session, and an
        // unknown session id answers 404.
        assertTrue(JsonParser.parseString(ok("DELETE", P + "nb2/sessions/" + s.get("sessionId").getAsString(), null)).getAsJsonObject().get("unloaded").getAsBoolean());
        assertEquals(0, JsonParser.parseString(ok("GET", P + "nb2/sessions", null)).getAsJsonArray().size());
        assertEquals(404, call("DELETE", P + "nb2/sessions/nope", adminKey(), null).status());
    }

    @Test
    void rightsLicenceAndErrors() throws Exception {
        ok("POST", P + "nb4", notebook("python"));
        // With READ_CONF, reading nb4 answers 200 and writing it answers 403.
        assertEquals(200, call("GET", P + "nb4", readerKey, null).status());
        assertEquals(403, call("PUT", P + "nb4", readerKey, notebook("python")).status());
        // No right to create active web content
        assertEquals(403, call("GET", P, BackendHarness.createUserWithKey("nb-outsider"), null).status());

        assertEquals(404, call("GET", P + "nope", adminKey(), null).status());
        // PUT on an unknown name answers 404 rather than creating the notebook.
        assertEquals(404, call("PUT", P + "nope", adminKey(), notebook("python")).status());
        // Metadata without a kernelspec language is a 400.
        assertEquals(400, call("POST", P + "nolang", adminKey(), "{\"metadata\":{},\"cells\":[]}").status());
        // The same notebook body is accepted as python but refused as R, with 403 and the licence
        // message.
        BackendHarness.Response r = call("POST", P + "rnb", adminKey(), notebook("R"));
        assertEquals(403, r.status());
        assertTrue(r.body().contains("not available in your license"), r.body());
    }
}
