/*
 * Exercises the managed-folder endpoints of project MFOLD against one backend shared by all tests
 * of the class. Setup creates three things: a Filesystem connection rooted at a temp directory
 * followed by /${projectKey}, a reader user holding only READ_CONF, and the project itself. Every
 * folder the tests create uses that connection, so its files land under filesRoot/MFOLD/<folder
 * id>. The helpers wrap the HTTP calls: create returns a new folder id, upload posts one multipart
 * file, paths lists the stored paths, and waitFuture turns an asynchronous action's reply into its
 * result. All tests share the project and the connection, so each one works in a folder of its
 * own.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIManagedFoldersControllerTest {
    /**
     * Base of every folder URL. Callers append a folder id and a sub-path, so the trailing slash
     * must stay.
     */
    static final String F = "/publicapi/projects/MFOLD/managedfolders/";
    /**
     * Set once in start. Tests read it directly to check where uploaded files land on disk, or
     * that they did not land somewhere.
     */
    static File filesRoot;
    /**
     * Key of mf-reader, who holds READ_CONF on MFOLD. It is used to show that reads succeed and
     * that writes are refused with 403.
     */
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        filesRoot = Files.createTempDirectory("mf-files").toFile();
        // The root ends in /${projectKey}, so files of project MFOLD are expected under
        // filesRoot/MFOLD, as folderSettingsAndFiles checks on disk.
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"mf-files\",\"type\":\"Filesystem\",\"params\":{\"root\":\""
                + filesRoot + "/${projectKey}\"}}"));
        readerKey = BackendHarness.createUserWithKey("mf-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = "MFOLD";
        p.name = "MFOLD";
        // READ_CONF alone lets this user list folders, download files and read metrics, but it
        // does not let them upload, delete, create or copy.
        p.permissions.add(BackendHarness.item("mf-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
    }

    /**
     * Asserts status 200 and passes the body as the failure message, so a server error shows in
     * the report. Returns the response so calls can be chained.
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /**
     * Sends only a name and a connection. The folder's type is left out, yet it reads back as
     * Filesystem afterwards. The name is pasted into the JSON unescaped, so callers pass plain
     * names.
     */
    static String create(String name) throws Exception {
        return ok(call("POST", F, adminKey(), "{\"name\":\"" + name + "\",\"params\":{\"connection\":\"mf-files\"}}")).json().get("id").getAsString();
    }

    /**
     * Posts one multipart file to contents/<path>. With a non-empty path, that path is where the
     * file is stored and fileName is ignored. With an empty path, the file name becomes the path:
     * path "" with "b.txt" gives /b.txt.
     */
    static BackendHarness.Response upload(String key, String folder, String path, String fileName, String content) throws Exception {
        return BackendHarness.callMultipart(F + folder + "/contents/" + path, key, fileName, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps only each item's path, in the order the server returns them. Assertions compare the
     * JSON text, so they depend on that order; in the cases here it is sorted, with /b.txt before
     * /dir/a.txt.
     */
    static JsonArray paths(String folder) throws Exception {
        JsonArray ret = new JsonArray();
        for (var i : ok(call("GET", F + folder + "/contents", adminKey(), null)).json().getAsJsonArray("items")) ret.add(i.getAsJsonObject().get("path"));
        return ret;
    }

    /**
     * An action replies with a future object. If alive is true, the test blocks on FutureService
     * inside the same JVM using jobId; otherwise the reply is already final. Both shapes are
     * re-serialised and reparsed, so they are read the same way. A missing result fails the test
     * and prints the whole object.
     */
    static JsonObject waitFuture(JsonObject future) throws Exception {
        JsonObject done = JsonParser.parseString(JSON.json(future.get("alive").getAsBoolean()
                ? SpringUtils.getBean(FutureService.class).waitForFinalResponse(future.get("jobId").getAsString()) : future)).getAsJsonObject();
        assertTrue(done.has("result"), done.toString());
        return done.getAsJsonObject("result");
    }

    @Test
    void folderSettingsAndFiles() throws Exception {
        String id = create("docs");
        assertEquals("Filesystem", ok(call("GET", F + id, adminKey(), null)).json().get("type").getAsString());
        assertTrue(ok(call("GET", F, readerKey, null)).body().contains("\"docs\""));

        // The stored path is dir/a.txt; the part's file name "ignored" plays no role.
        ok(upload(adminKey(), id, "dir/a.txt", "ignored", "hello"));
        ok(upload(adminKey(), id, "", "b.txt", "bye!"));
        assertEquals("[\"/b.txt\",\"/dir/a.txt\"]", paths(id).toString());
        assertEquals("hello", new String(BackendHarness.download(F + id + "/contents/dir/a.txt", readerKey), StandardCharsets.UTF_8));
        // The on-disk layout is connection root, then project key, then folder id.
        assertTrue(new File(filesRoot, "MFOLD/" + id + "/dir/a.txt").isFile());

        ok(call("DELETE", F + id + "/contents/dir/a.txt", adminKey(), null));
        assertEquals("[\"/b.txt\"]", paths(id).toString());

        // Read-modify-write with params removed from the PUT body. The saved folder still has its
        // connection, so omitting params leaves the stored ones unchanged.
        JsonObject mf = ok(call("GET", F + id, adminKey(), null)).json();
        mf.addProperty("name", "documents");
        mf.remove("params");
        ok(call("PUT", F + id, adminKey(), mf.toString()));
        JsonObject saved = ok(call("GET", F + id, adminKey(), null)).json();
        assertEquals("documents", saved.get("name").getAsString());
        assertEquals("mf-files", saved.getAsJsonObject("params").get("connection").getAsString());

        ok(call("DELETE", F + id, adminKey(), null));
        assertEquals(404, call("GET", F + id, adminKey(), null).status());
    }

    @Test
    void metricsOfFolderFiles() throws Exception {
        String id = create("measured");
        ok(upload(adminKey(), id, "a.bin", "x", "12345"));
        // The first metrics run sees only the 5-byte a.bin, which gives the first history point,
        // 5.
        waitFuture(ok(call("POST", F + id + "/actions/computeMetrics", adminKey(), null)).json());
        // Adds 3 bytes, so the folder now holds two files and 5 + 3 = 8 bytes.
        ok(upload(adminKey(), id, "b.bin", "x", "123"));
        waitFuture(ok(call("POST", F + id + "/actions/computeMetricsFromIds", adminKey(), "{\"metricIds\":[\"files:SIZE\"]}")).json());

        JsonObject last = new JsonObject();
        // Builds a map from metric id to value. JsonObject keeps insertion order, so the string
        // comparison below still depends on the order in which the server lists the metrics.
        for (var m : ok(call("GET", F + id + "/metrics/last", readerKey, null)).json().getAsJsonArray("metrics")) {
            last.add(m.getAsJsonObject().getAsJsonObject("metric").get("id").getAsString(), m.getAsJsonObject().get("value"));
        }
        assertEquals("{\"files:COUNT_FILES\":\"2\",\"files:SIZE\":\"8\"}", last.toString());
        // The values come in the order the metrics were computed: 5 after the first run and 8
        // after the second.
        JsonArray history = ok(call("GET", F + id + "/metrics/history?metricLookup=size", readerKey, null)).json().getAsJsonArray("values");
        assertEquals("5", history.get(0).getAsJsonObject().get("value").getAsString());
        assertEquals("8", history.get(1).getAsJsonObject().get("value").getAsString());
        // A records lookup on a files folder answers 404.
        assertEquals(404, call("GET", F + id + "/metrics/history?metricLookup=records", readerKey, null).status());
    }

    @Test
    void copyToAnotherFolder() throws Exception {
        String source = create("src");
        String target = create("dst");
        ok(upload(adminKey(), source, "d/one.txt", "x", "1"));
        ok(upload(adminKey(), target, "old.txt", "x", "old"));
        // Left without its closing brace on purpose. Each copy call completes it, either with a
        // writeMode or with nothing more.
        String body = "{\"targetProjectKey\":\"MFOLD\",\"targetFolderId\":\"" + target + "\"";
        ok(upload(adminKey(), source, "two.txt", "x", "2"));
        // APPEND keeps old.txt in the target. files counts only what was copied: d/one.txt and
        // two.txt, so 2.
        JsonObject r = waitFuture(ok(call("POST", F + source + "/actions/copyTo", adminKey(), body + ",\"writeMode\":\"APPEND\"}")).json());
        assertEquals(2, r.get("files").getAsInt());
        assertEquals("[\"/d/one.txt\",\"/old.txt\",\"/two.txt\"]", paths(target).toString());
        // Without writeMode the target's contents are replaced, so old.txt disappears.
        waitFuture(ok(call("POST", F + source + "/actions/copyTo", adminKey(), body + "}")).json());
        assertEquals("[\"/d/one.txt\",\"/two.txt\"]", paths(target).toString());
        assertEquals(403, call("POST", F + source + "/actions/copyTo", readerKey, body + "}").status());
    }

    @Test
    void rights() throws Exception {
        String id = create("guarded");
        // Each write by the reader is refused with 403, and the final listing proves the refused
        // upload stored nothing.
        assertEquals(403, upload(readerKey, id, "a.txt", "x", "no").status());
        assertEquals(403, call("DELETE", F + id, readerKey, null).status());
        assertEquals(403, call("POST", F, readerKey, "{\"name\":\"x\",\"params\":{\"connection\":\"mf-files\"}}").status());
        assertEquals(0, paths(id).size());
    }

    @Test
    void unknownFoldersAndItems() throws Exception {
        // An unknown folder id gives 404 for reading the folder, listing its contents and
        // uploading to it.
        assertEquals(404, call("GET", F + "nope", adminKey(), null).status());
        assertEquals(404, call("GET", F + "nope/contents", adminKey(), null).status());
        assertEquals(404, upload(adminKey(), "nope", "a.txt", "x", "a").status());
        String id = create("sparse");
        // In a folder that exists, an unknown item path gives 404 for both reading and deleting.
        assertEquals(404, call("GET", F + id + "/contents/missing.txt", adminKey(), null).status());
        assertEquals(404, call("DELETE", F + id + "/contents/missing.txt", adminKey(), null).status());
    }

    @Test
    void badRequests() throws Exception {
        String id = create("closed");
        // An empty path makes the file name the stored path, and ../../ would climb from
        // MFOLD/<id> up to filesRoot. The upload is refused with 400, and no file appears there.
        BackendHarness.Response escaped = upload(adminKey(), id, "", "../../escaped.txt", "x");
        assertEquals(400, escaped.status());
        assertTrue(escaped.body().contains("leads out of folder"), escaped.body());
        assertFalse(new File(filesRoot, "escaped.txt").exists());
        // Three creations are rejected with 400: one whose type S3 disagrees with the Filesystem
        // connection, one that supplies an id, and one with no params at all.
        assertEquals(400, call("POST", F, adminKey(), "{\"name\":\"x\",\"params\":{\"connection\":\"mf-files\"},\"type\":\"S3\"}").status());
        assertEquals(400, call("POST", F, adminKey(), "{\"name\":\"x\",\"id\":\"" + id + "\",\"params\":{\"connection\":\"mf-files\"}}").status());
        assertEquals(400, call("POST", F, adminKey(), "{\"name\":\"x\"}").status());
    }
}
