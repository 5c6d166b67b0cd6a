/*
 * Drives the admin connection routes (A) and the user connection routes (C) of a running backend
 * over HTTP through BackendHarness.call, checking status codes and JSON bodies. start creates a
 * non-admin user and two shared connections, pg-main and files.main, that later tests read, test
 * and list. Tests that create further connections give them names of their own, so a name doesn't
 * clash across tests. hdfsAclSync starts an external Python process and keeps it in a static field
 * so that stop can destroy it even after a failed assertion.
 */
package com.daltetra.dip.server.api.admin;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Needs the PostgreSQL server that .ci/run sets up (DIP_TEST_PG_HOST/PORT/USER/PASSWORD/DATABASE). */
class PublicAPIConnectionsControllerTest {
    /**
     * Connection names are appended directly to these prefixes, so the trailing slash is required:
     * A + "pg-main" gives "/publicapi/admin/connections/pg-main".
     */
    static final String A = "/publicapi/admin/connections/", C = "/publicapi/connections/";
    /**
     * This holds the PostgreSQL params without braces or password, so pg() and the PUT in
     * updateKeepsTheStoredPassword can append fields to it. The port goes in as an unquoted JSON
     * number. With no variables set it reads
     * "host":"localhost","port":5432,"db":"dip_test","user":"dip_test".
     */
    static final String PG = "\"host\":\"" + env("DIP_TEST_PG_HOST", "localhost") + "\",\"port\":" + env("DIP_TEST_PG_PORT", "5432")
            + ",\"db\":\"" + env("DIP_TEST_PG_DATABASE", "dip_test") + "\",\"user\":\"" + env("DIP_TEST_PG_USER", "dip_test") + "\"";
    /**
     * This is the API key of the non-admin user conn-user, set once in start.
     */
    static String userKey;
    /**
     * Stays null unless hdfsAclSync got far enough to start the process.
     */
    static Process hdfs;
    /**
     * A static TempDir shared by the whole class; it is the root under which files.main resolves
     * ${projectKey}.
     */
    @TempDir static Path dir;

    /**
     * An unset variable and an empty one are treated alike: DIP_TEST_PG_PORT="" yields "5432".
     */
    static String env(String name, String dflt) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? dflt : v;
    }

    /**
     * The name and password are inserted unescaped, so they must not contain quotes or
     * backslashes.
     */
    static String pg(String name, String password) {
        return "{\"name\":\"" + name + "\",\"type\":\"PostgreSQL\",\"params\":{" + PG + ",\"password\":\"" + password + "\"}}";
    }

    static String folder(String name, String root) {
        return "{\"name\":\"" + name + "\",\"type\":\"Filesystem\",\"params\":{\"root\":\"" + root + "\"}}";
    }

    /**
     * The body is passed as the assertion message so that a failing status shows the server's
     * error. The response is returned so a call can go on with .json() or .body().
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    @BeforeAll
    static void start() throws Exception {
        // The harness must be running before any call. createUserWithKey returns the key that
        // non-admin requests send.
        BackendHarness.start();
        userKey = BackendHarness.createUserWithKey("conn-user");
        // pg-main gets the real database password, because testSucceeds and info rely on it
        // connecting.
        ok(call("POST", A, adminKey(), pg("pg-main", env("DIP_TEST_PG_PASSWORD", "dip_test"))));
        // The root keeps a literal ${projectKey}; getOne expects it stored as is, and info expects
        // it resolved.
        ok(call("POST", A, adminKey(), folder("files.main", dir + "/${projectKey}")));
    }

    @AfterAll
    static void stop() {
        if (hdfs != null) hdfs.destroy();
    }

    @Test
    void createAndList() throws Exception {
        // This MariaDB connection is only stored and listed, never tested, so its host need not
        // exist.
        ok(call("POST", A, adminKey(), "{\"name\":\"maria\",\"type\":\"MariaDB\",\"params\":{\"host\":\"db\",\"db\":\"d\",\"user\":\"u\",\"password\":\"p\"}}"));
        JsonObject all = ok(call("GET", A, adminKey(), null)).json();
        assertTrue(all.has("pg-main") && all.has("files.main") && all.has("maria"), all.toString());
        // Passwords come back from the admin listing encrypted, prefixed with e:AES:, rather than
        // as the plaintext sent.
        String stored = all.getAsJsonObject("pg-main").getAsJsonObject("params").get("password").getAsString();
        assertTrue(stored.startsWith("e:AES:"), stored);
    }

    @Test
    void getOne() throws Exception {
        JsonObject c = ok(call("GET", A + "files.main", adminKey(), null)).json();
        assertEquals("Filesystem", c.get("type").getAsString());
        assertEquals(dir + "/${projectKey}", c.getAsJsonObject("params").get("root").getAsString());
    }

    @Test
    void updateKeepsTheStoredPassword() throws Exception {
        ok(call("POST", A, adminKey(), pg("pg-upd", env("DIP_TEST_PG_PASSWORD", "dip_test"))));
        // The PUT omits the password. The test call then succeeds only if the server kept the
        // password stored by the POST.
        ok(call("PUT", A + "pg-upd", adminKey(), "{\"name\":\"pg-upd\",\"type\":\"PostgreSQL\",\"usableBy\":\"ALLOWED\",\"params\":{" + PG + "}}"));
        assertEquals("ALLOWED", ok(call("GET", A + "pg-upd", adminKey(), null)).json().get("usableBy").getAsString());
        assertTrue(ok(call("GET", C + "pg-upd/test", adminKey(), null)).json().get("connectionOK").getAsBoolean());
    }

    @Test
    void delete() throws Exception {
        ok(call("POST", A, adminKey(), folder("files-del", dir.toString())));
        ok(call("DELETE", A + "files-del", adminKey(), null));
        assertEquals(404, call("GET", A + "files-del", adminKey(), null).status());
    }

    @Test
    void namesByTypeAndUse() throws Exception {
        ok(call("POST", A, adminKey(), "{\"name\":\"files-private\",\"type\":\"Filesystem\",\"usableBy\":\"ALLOWED\",\"allowedGroups\":[\"g\"],"
                + "\"params\":{\"root\":\"/tmp\"}}"));
        // The type filter must return PostgreSQL names only, leaving out files.main.
        String pgNames = ok(call("GET", C + "get-names?type=PostgreSQL", userKey, null)).body();
        assertTrue(pgNames.contains("\"pg-main\"") && !pgNames.contains("files.main"), pgNames);
        // checkAllowManagedFolders keeps folder connections and drops pg-main. files-private is
        // restricted to group g, so conn-user must not see it, while the admin must.
        String folders = ok(call("GET", C + "get-names?checkAllowManagedFolders=true", userKey, null)).body();
        assertTrue(folders.contains("\"files.main\"") && !folders.contains("pg-main") && !folders.contains("files-private"), folders);
        assertTrue(ok(call("GET", C + "get-names?checkAllowManagedFolders=true", adminKey(), null)).body().contains("files-private"));
    }

    @Test
    void info() throws Exception {
        // contextualProjectKey fills the placeholder: the root dir + "/${projectKey}" becomes dir
        // + "/PK".
        JsonObject fs = ok(call("GET", C + "files.main/info?contextualProjectKey=PK", userKey, null)).json();
        assertEquals(dir + "/PK", fs.get("root").getAsString());
        JsonObject sql = ok(call("GET", C + "pg-main/info", userKey, null)).json();
        assertEquals(env("DIP_TEST_PG_DATABASE", "dip_test"), sql.get("database").getAsString());
        // SQL info must expose the database but no password field anywhere in the body.
        assertFalse(sql.toString().contains("password"), sql.toString());
    }

    @Test
    void testSucceeds() throws Exception {
        JsonObject r = ok(call("GET", C + "pg-main/test", adminKey(), null)).json();
        assertTrue(r.get("connectionOK").getAsBoolean() && r.get("details").getAsString().startsWith("PostgreSQL"), r.toString());
        assertTrue(ok(call("GET", C + "files.main/test", adminKey(), null)).json().get("connectionOK").getAsBoolean());
    }

    @Test
    void testFails() throws Exception {
        // A bad password still gets status 200. The failure is reported through connectionOK false
        // and connectionErrorMsg.
        ok(call("POST", A, adminKey(), pg("pg-bad", "not-the-password")));
        JsonObject r = ok(call("GET", C + "pg-bad/test", adminKey(), null)).json();
        assertFalse(r.get("connectionOK").getAsBoolean());
        assertTrue(r.get("connectionErrorMsg").getAsString().contains("password"), r.toString());
        // The root folder is never created, so testing it must report connectionOK false.
        ok(call("POST", A, adminKey(), folder("files-missing", dir + "/missing")));
        assertFalse(ok(call("GET", C + "files-missing/test", adminKey(), null)).json().get("connectionOK").getAsBoolean());
    }

    @Test
    void hdfsAclSync(@TempDir Path root) throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed so the Python process
        // can bind that port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The path is resolved from the working directory, so the test must run from the directory
        // whose parent holds stubs.
        File stub = new File(System.getProperty("user.dir"), "../stubs/webhdfs_stub.py");
        hdfs = new ProcessBuilder("python3", stub.getCanonicalPath(), "--port", String.valueOf(port), "--root", root.toString())
                .redirectErrorStream(true).start();
        // Blocks until the process prints its first line, which serves as the ready signal before
        // any sync request. Because stderr is merged, a startup error also unblocks it.
        new java.io.BufferedReader(new java.io.InputStreamReader(hdfs.getInputStream())).readLine();
        // The connection root /lake plus the dataset path /${projectKey}/events for project HS
        // gives lake/HS/events under the process root.
        Files.createDirectories(root.resolve("lake/HS/events"));
        SerializedProject p = new SerializedProject();
        p.projectKey = "HS";
        p.name = "HDFS sync";
        p.owner = "conn-user";
        BackendHarness.createProject(p);
        // Settings and the dataset are written straight into the config through a transaction.
        // general-settings.json points the WebHDFS URL at the local process.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            t.writeObject("general-settings.json", JsonParser.parseString("{\"hadoopWebHDFSUrl\":\"http://127.0.0.1:" + port + "\"}"));
            t.writeObject("projects/HS/datasets/events.json", JsonParser.parseString(
                    "{\"type\":\"HDFS\",\"params\":{\"connection\":\"lake\",\"path\":\"/${projectKey}/events\"}}"));
            t.commit("HDFS sync test setup");
        }
        ok(call("POST", A, adminKey(), "{\"name\":\"lake\",\"type\":\"HDFS\",\"usableBy\":\"ALLOWED\",\"allowedGroups\":[\"analysts\"],"
                + "\"params\":{\"root\":\"/lake\"}}"));
        // Both the root-level sync (root=true) and the plain sync must report SUCCESS as their
        // first message.
        for (String q : new String[] {"?root=true", ""}) {
            JsonObject fr = ok(call("POST", A + "lake/sync" + q, adminKey(), null)).json();
            assertEquals("SUCCESS", fr.getAsJsonObject("result").getAsJsonArray("messages").get(0).getAsJsonObject().get("severity").getAsString(), fr.toString());
        }
        // After both syncs, the process's .acls.json must map /lake to the allowed group analysts
        // and the dataset path to the project owner conn-user.
        JsonObject acls = JsonParser.parseString(Files.readString(root.resolve(".acls.json"))).getAsJsonObject();
        assertEquals("[\"group:analysts:rwx\"]", acls.get("/lake").toString());
        assertEquals("[\"user:conn-user:rwx\"]", acls.get("/lake/HS/events").toString());
        // Syncing a non-HDFS connection is refused with 400.
        assertEquals(400, call("POST", A + "pg-main/sync", adminKey(), null).status());
    }

    @Test
    void onlyAdminsManageConnections() throws Exception {
        // Every admin route, and the C test route, returns 403 to a non-admin, while get-names and
        // info stay open to that user.
        assertEquals(403, call("GET", A, userKey, null).status());
        assertEquals(403, call("GET", A + "pg-main", userKey, null).status());
        assertEquals(403, call("POST", A, userKey, folder("files-user", "/tmp")).status());
        assertEquals(403, call("PUT", A + "files.main", userKey, folder("files.main", "/tmp")).status());
        assertEquals(403, call("DELETE", A + "files.main", userKey, null).status());
        assertEquals(403, call("POST", A + "files.main/sync", userKey, null).status());
        assertEquals(403, call("GET", C + "pg-main/test", userKey, null).status());
    }

    @Test
    void badBodies() throws Exception {
        // From here the cases are a missing name, missing params, an unknown type, and then a name
        // with a space.
        assertEquals(400, call("POST", A, adminKey(), "{\"type\":\"Filesystem\",\"params\":{\"root\":\"/tmp\"}}").status());
        assertEquals(400, call("POST", A, adminKey(), "{\"name\":\"x\",\"type\":\"Filesystem\"}").status());
        assertEquals(400, call("POST", A, adminKey(), "{\"name\":\"x\",\"type\":\"Nope\",\"params\":{}}").status());
        assertEquals(400, call("POST", A, adminKey(), folder("bad name", "/tmp")).status());
        // A relative folder root and PostgreSQL params lacking required fields are rejected.
        assertEquals(400, call("POST", A, adminKey(), folder("x", "relative")).status());
        assertEquals(400, call("POST", A, adminKey(), "{\"name\":\"x\",\"type\":\"PostgreSQL\",\"params\":{\"db\":\"d\"}}").status());
        // Creating a name that exists, or sending a body that isn't JSON, gives 400.
        assertEquals(400, call("POST", A, adminKey(), folder("pg-main", "/tmp")).status());
        assertEquals(400, call("POST", A, adminKey(), "not json").status());
        // A PUT must keep the path's name and the existing type.
        assertEquals(400, call("PUT", A + "files.main", adminKey(), folder("other", "/tmp")).status());
        assertEquals(400, call("PUT", A + "pg-main", adminKey(), folder("pg-main", "/tmp")).status());
    }

    @Test
    void unknownConnections() throws Exception {
        // Unknown names give 404 on read, update, test and info, but 400 on delete and sync.
        assertEquals(404, call("GET", A + "nope", adminKey(), null).status());
        assertEquals(404, call("PUT", A + "nope", adminKey(), folder("nope", "/tmp")).status());
        assertEquals(404, call("GET", C + "nope/test", adminKey(), null).status());
        assertEquals(404, call("GET", C + "nope/info", adminKey(), null).status());
        assertEquals(400, call("DELETE", A + "nope", adminKey(), null).status());
        assertEquals(400, call("POST", A + "nope/sync", adminKey(), null).status());
    }
}
