/*
 * Tests the projects public API end to end through HTTP calls, with config files written and read
 * directly to set up state and check results. It covers creation, listing and reading, settings,
 * metadata, variables and tags, delegated permissions, export, import, duplication and deletion,
 * pushing to a git remote, heavy status and timeline, renames that follow flow references, app
 * manifests, Hadoop ACL sync against a local WebHDFS stub, and the refusal rules. Setup commits a
 * group with the project creation right and a user in it through UsersDAO, gives that user an API
 * key, and creates PA, owned by admin, tagged t1 and readable by proj-plain, and PB, owned by
 * proj-creator. Helpers wrap config writes in committed transactions, send raw requests where the
 * body is binary, and assert a 200 status.
 */
package com.daltetra.dip.server.api.projects;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIProjectsControllerTest {
    static final String P = "/publicapi/projects/";
    static String creatorKey, plainKey;
    /**
     * The WebHDFS stub process, started only by the ACL sync test and destroyed after all tests.
     */
    static Process hdfs;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        // Group and user are created in one write transaction and exist only once it commits,
        // which the key request right after depends on.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            UsersDAO.Group g = new UsersDAO.Group();
            g.name = "creators";
            g.mayCreateProjects = true;
            SpringUtils.getBean(UsersDAO.class).createGroup(g);
            UsersDAO.User u = new UsersDAO.User();
            u.login = "proj-creator";
            u.groups.add("creators");
            SpringUtils.getBean(UsersDAO.class).createUser(u);
            t.commit("Test group and user");
        }
        // A personal API key for proj-creator, so calls made with it act as a member of creators.
        creatorKey = call("POST", "/publicapi/admin/personal-api-keys/", adminKey(), "{\"user\":\"proj-creator\"}").json().get("key").getAsString();
        plainKey = BackendHarness.createUserWithKey("proj-plain");
        // PA grants proj-plain READ_CONF and carries tag t1, which the listing, tag filter and
        // HDFS ACL checks rely on.
        ok(call("POST", P, adminKey(), "{\"projectKey\":\"PA\",\"name\":\"Project A\",\"owner\":\"admin\",\"tags\":[\"t1\"],"
                + "\"permissions\":[{\"user\":\"proj-plain\",\"privileges\":[\"READ_CONF\"]}]}"));
        // PB is created by the creator itself and gives proj-plain no rights, so it is the target
        // of the 403 checks.
        ok(call("POST", P, creatorKey, "{\"projectKey\":\"PB\",\"name\":\"Project B\",\"owner\":\"proj-creator\",\"permissions\":[]}"));
    }

    @AfterAll
    static void stop() {
        // hdfs stays null when the HDFS test did not run.
        if (hdfs != null) hdfs.destroy();
    }

    /** Writes a config file (relative to config/) as the admin, or removes it when content is null. */
    static void write(String path, String json) {
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            // A null json deletes the file. Otherwise the text is parsed and written as JSON, and
            // the commit makes it visible to the server.
            if (json == null) t.delete(path); else t.writeObject(path, JsonParser.parseString(json));
            t.commit("Test setup " + path);
        }
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    static HttpResponse<byte[]> send(HttpRequest.Builder b, String key) throws Exception {
        // Basic auth with the API key as user name and an empty password: for key k the encoded
        // text is "k:".
        b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8)));
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Builds a one-part multipart body by hand, with field name file, and returns the import id
     * only when 200 is expected, or else null.
     */
    static String upload(byte[] zip, String key, int expectedStatus) throws Exception {
        String boundary = "----dipTestBoundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(zip);
        // The closing delimiter is the boundary followed by "--", which ends the multipart body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpResponse<byte[]> r = send(HttpRequest.newBuilder(URI.create(BackendHarness.baseUrl() + P + "import/upload"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())), key);
        String text = new String(r.body(), StandardCharsets.UTF_8);
        assertEquals(expectedStatus, r.statusCode(), text);
        // The upload answers with a JSON object whose id is then used in import/{id}/process.
        return expectedStatus == 200 ? JsonParser.parseString(text).getAsJsonObject().get("id").getAsString() : null;
    }

    static List<String> keys(JsonArray projects) {
        List<String> ret = new ArrayList<>();
        projects.forEach(p -> ret.add(p.getAsJsonObject().get("projectKey").getAsString()));
        return ret;
    }

    static JsonArray array(BackendHarness.Response r) {
        return JsonParser.parseString(r.body()).getAsJsonArray();
    }

    @Test
    void createListAndReadProjects() throws Exception {
        List<String> all = keys(array(ok(call("GET", P, adminKey(), null))));
        assertTrue(all.containsAll(List.of("PA", "PB")), all.toString());
        // Only PA carries t1, so filtering by that tag returns it alone.
        assertEquals(List.of("PA"), keys(array(ok(call("GET", P + "?tags=t1", adminKey(), null)))));
        // The plain user's listing omits PB, on which it has no rights.
        assertFalse(keys(array(ok(call("GET", P, plainKey, null)))).contains("PB"));
        JsonObject pa = ok(call("GET", P + "PA", plainKey, null)).json();
        assertEquals("Project A", pa.get("name").getAsString());
        // READ_CONF lets proj-plain read PA without being its admin.
        assertFalse(pa.get("isProjectAdmin").getAsBoolean());
        // A project placed in no folder reports "/" as its location.
        assertEquals("/", pa.get("projectLocation").getAsString());
        // Creation tags the project's repository with its first version.
        try (Git git = Git.open(ApplicationConfigurator.getFile("config", "projects", "PB"))) {
            assertEquals("refs/tags/version-1", git.tagList().call().get(0).getName());
        }
    }

    @Test
    void settingsMetadataVariablesAndTags() throws Exception {
        JsonObject settings = ok(call("GET", P + "PA/settings", adminKey(), null)).json();
        // The settings are read, two fields changed, and the whole object written back.
        settings.addProperty("projectStatus", "Draft");
        settings.getAsJsonObject("settings").addProperty("disableAutomaticTriggers", true);
        ok(call("PUT", P + "PA/settings", adminKey(), settings.toString()));
        assertEquals("Draft", ok(call("GET", P + "PA/settings", adminKey(), null)).json().get("projectStatus").getAsString());
        // disableAutomaticTriggers, set in settings, also appears in the project summary.
        assertTrue(ok(call("GET", P + "PA", adminKey(), null)).json().get("disableAutomaticTriggers").getAsBoolean());

        ok(call("PUT", P + "PA/metadata", adminKey(), "{\"label\":\"Project A2\",\"description\":\"d\",\"tags\":[\"t1\",\"t3\"]}"));
        JsonObject meta = ok(call("GET", P + "PA/metadata", plainKey, null)).json();
        assertEquals("Project A2", meta.get("label").getAsString());
        assertEquals(2, meta.getAsJsonArray("tags").size());

        // Instance variables give c=3 and a="instance". The project's standard a="x" then
        // overrides the instance value, so the local b="${a}-y" resolves to "x-y".
        write("variables.json", "{\"c\": 3, \"a\": \"instance\"}");
        ok(call("PUT", P + "PA/variables", adminKey(), "{\"standard\":{\"a\":\"x\"},\"local\":{\"b\":\"${a}-y\"}}"));
        assertEquals("${a}-y", ok(call("GET", P + "PA/variables", plainKey, null)).json().getAsJsonObject("local").get("b").getAsString());
        JsonObject typed = ok(call("GET", P + "PA/variables-resolved", plainKey, null)).json();
        assertEquals("x-y", typed.get("b").getAsString());
        // By default resolved values keep their JSON type, so c reads as the number 3, while
        // typed=false returns it as the string "3".
        assertEquals(3, typed.get("c").getAsInt());
        assertEquals("3", ok(call("GET", P + "PA/variables-resolved?typed=false", plainKey, null)).json().get("c").getAsString());

        // t3 leaves the tag list, so it leaves the project too.
        ok(call("PUT", P + "PA/tags", adminKey(), "{\"tags\":{\"t1\":{\"color\":\"#ff0000\"},\"t2\":{}}}"));
        JsonObject tags = ok(call("GET", P + "PA/tags", plainKey, null)).json().getAsJsonObject("tags");
        assertEquals("#ff0000", tags.getAsJsonObject("t1").get("color").getAsString());
        assertFalse(tags.has("t3"));
        assertEquals("[\"t1\"]", ok(call("GET", P + "PA/metadata", plainKey, null)).json().getAsJsonArray("tags").toString());
    }

    @Test
    void permissionsForAdminsAndDelegates() throws Exception {
        ok(call("POST", P, adminKey(), "{\"projectKey\":\"PP\",\"name\":\"Perms\",\"owner\":\"admin\",\"permissions\":[]}"));
        // The admin writes all permission fields, and the EDIT_PERMISSIONS it grants proj-plain
        // makes that user a delegate.
        ok(call("PUT", P + "PP/permissions", adminKey(), "{\"owner\":\"admin\",\"permissions\":[{\"user\":\"proj-plain\",\"privileges\":"
                + "[\"EDIT_PERMISSIONS\",\"READ_CONF\"]}],\"dashboardAuthorizations\":{\"allAuthorized\":true,\"authorizations\":[]}}"));
        JsonObject asAdmin = ok(call("GET", P + "PP/permissions", adminKey(), null)).json();
        assertTrue(asAdmin.getAsJsonObject("dashboardAuthorizations").get("allAuthorized").getAsBoolean());
        // A delegate's view leaves out the dashboard authorization fields.
        JsonObject asDelegate = ok(call("GET", P + "PP/permissions", plainKey, null)).json();
        assertFalse(asDelegate.has("dashboardAuthorizations"));
        assertFalse(asDelegate.has("additionalDashboardUsers"));

        String mine = "{\"user\":\"proj-plain\",\"privileges\":[\"EDIT_PERMISSIONS\",\"READ_CONF\"]}";
        // A delegate may not set the owner, dashboardAuthorizations or additionalDashboardUsers;
        // each attempt is refused with 400.
        assertEquals(400, call("PUT", P + "PP/permissions", plainKey, "{\"owner\":\"proj-plain\",\"permissions\":[" + mine + "]}").status());
        assertEquals(400, call("PUT", P + "PP/permissions", plainKey, "{\"permissions\":[" + mine + "],\"dashboardAuthorizations\":{}}").status());
        assertEquals(400, call("PUT", P + "PP/permissions", plainKey, "{\"permissions\":[" + mine + "],\"additionalDashboardUsers\":{}}").status());
        // A delegate trying to grant ADMIN gets 403 instead.
        assertEquals(403, call("PUT", P + "PP/permissions", plainKey,
                "{\"permissions\":[" + mine + ",{\"group\":\"g\",\"privileges\":[\"ADMIN\"]}]}").status());
        // A delegate may add a READ_CONF group item. The admin's dashboard setting survives
        // because the delegate's body leaves that field out.
        ok(call("PUT", P + "PP/permissions", plainKey, "{\"permissions\":[" + mine + ",{\"group\":\"g\",\"privileges\":[\"READ_CONF\"]}]}"));
        JsonObject after = ok(call("GET", P + "PP/permissions", adminKey(), null)).json();
        assertEquals(2, after.getAsJsonArray("permissions").size());
        assertTrue(after.getAsJsonObject("dashboardAuthorizations").get("allAuthorized").getAsBoolean());
        // Invalid permission items are refused before anything else.
        assertEquals(400, call("PUT", P + "PP/permissions", adminKey(), "{\"permissions\":[{\"user\":\"a\",\"group\":\"b\"}]}").status());
        // Refused are a body with an owner but no permissions list, and an item holding only
        // pendingUserEmail.
        assertEquals(400, call("PUT", P + "PP/permissions", adminKey(), "{\"owner\":\"admin\"}").status());
        assertEquals(400, call("PUT", P + "PP/permissions", adminKey(), "{\"permissions\":[{\"pendingUserEmail\":\"nobody\"}]}").status());
    }

    @Test
    void exportImportDuplicateAndDelete() throws Exception {
        // A file under uploads/PA lets the export be checked for a data/uploads entry.
        Files.createDirectories(ApplicationConfigurator.getFile("uploads", "PA").toPath());
        Files.writeString(ApplicationConfigurator.getFile("uploads", "PA", "data.csv").toPath(), "a,b\n1,2\n");
        // A raw request is used because the export answers with zip bytes.
        // exportGitRepository=true adds project/.git to the archive.
        HttpResponse<byte[]> r = send(HttpRequest.newBuilder(URI.create(BackendHarness.baseUrl() + P + "PA/export?exportGitRepository=true")).GET(), adminKey());
        assertEquals(200, r.statusCode());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(r.body()))) {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) entries.add(e.getName());
        }
        assertTrue(entries.containsAll(List.of("export-manifest.json", "project/params.json", "data/uploads/data.csv", "project/.git/HEAD")), entries.toString());

        // The exported bytes are uploaded again and then processed into the new key PA_COPY.
        String importId = upload(r.body(), adminKey(), 200);
        JsonObject imported = ok(call("POST", P + "import/" + importId + "/process", adminKey(), "{\"targetProjectKey\":\"PA_COPY\"}")).json();
        assertEquals("PA_COPY", imported.get("usedProjectKey").getAsString());
        assertEquals("PA_COPY", ok(call("GET", P + "PA_COPY", adminKey(), null)).json().get("projectKey").getAsString());
        assertTrue(ApplicationConfigurator.getFile("uploads", "PA_COPY", "data.csv").isFile());
        // Processing a second upload into PA_COPY, which now exists, gives 400.
        assertEquals(400, call("POST", P + "import/" + upload(r.body(), adminKey(), 200) + "/process", adminKey(), "{\"targetProjectKey\":\"PA_COPY\"}").status());

        JsonObject dup = ok(call("POST", P + "PA/duplicate", adminKey(), "{\"targetProjectKey\":\"PA_DUP\",\"targetProjectName\":\"Dup\"}")).json();
        assertEquals("PA_DUP", dup.get("targetProjectKey").getAsString());
        assertEquals("Dup", ok(call("GET", P + "PA_DUP", adminKey(), null)).json().get("name").getAsString());
        // Duplication copies the project config but not its uploads folder.
        assertFalse(ApplicationConfigurator.getFile("uploads", "PA_DUP").exists());

        // A waiting delete returns a result-bearing response, and the project's config directory
        // is removed.
        JsonObject deleted = ok(call("DELETE", P + "PA_COPY?clearManagedDatasets=true&dropData=true", adminKey(), null)).json();
        assertTrue(deleted.get("hasResult").getAsBoolean(), deleted.toString());
        assertEquals(404, call("GET", P + "PA_COPY", adminKey(), null).status());
        assertFalse(ApplicationConfigurator.getFile("config", "projects", "PA_COPY").exists());
        // With wait=false the delete answers at once with a jobId instead of a result.
        JsonObject started = ok(call("DELETE", P + "PA_DUP?wait=false", adminKey(), null)).json();
        assertNotNull(started.get("jobId"));
    }

    @Test
    void deletionWithDropDataDropsTheManagedTablesAndTheUploads() throws Exception {
        // PDROPDATA gets a managed SQL dataset on the PostgreSQL connection and an inline uploaded
        // dataset with one file, so dropData has both kinds to remove.
        BackendHarness.createPostgreSQLConnection("proj-pg");
        ok(call("POST", P, adminKey(), "{\"projectKey\":\"PDROPDATA\",\"name\":\"Drop\",\"owner\":\"admin\"}"));
        ok(call("POST", P + "PDROPDATA/datasets/managed", adminKey(), "{\"name\":\"t\",\"creationSettings\":{\"connectionId\":\"proj-pg\"}}"));
        ok(call("POST", P + "PDROPDATA/datasets/managed", adminKey(), "{\"name\":\"up\",\"creationSettings\":{\"inlineDataset\":true}}"));
        ok(BackendHarness.callMultipart(P + "PDROPDATA/datasets/up/uploaded/files", adminKey(), "a.csv", "a\n1\n".getBytes(StandardCharsets.UTF_8)));
        try (Connection c = BackendHarness.pg(); Statement st = c.createStatement()) {
            // The table is created by hand under the name the assertion below looks for, so that
            // its removal can be observed.
            st.execute("CREATE TABLE IF NOT EXISTS \"PDROPDATA_t\" (a int)");
            ok(call("DELETE", P + "PDROPDATA?dropData=true", adminKey(), null));
            // The table lookup runs on the same connection after the delete, so a missing row
            // shows the table was dropped.
            assertFalse(c.getMetaData().getTables(null, null, "PDROPDATA_t", null).next());
        }
        assertFalse(ApplicationConfigurator.getFile("uploads", "PDROPDATA").exists());
    }

    @Test
    void importWritesTextFilesAndIndexesTheWholeProject() throws Exception {
        // Builds a minimal export zip by hand: manifest, params, a dataset, a recipe with a text
        // payload, and a wiki article in markdown.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            for (String[] e : new String[][] {{"export-manifest.json", "{\"projectKey\":\"PSRC\"}"},
                    {"project/params.json", "{\"projectKey\":\"PSRC\",\"name\":\"Source\",\"owner\":\"admin\"}"},
                    {"project/datasets/imported_ledger.json", "{\"projectKey\":\"PSRC\",\"type\":\"UploadedFiles\",\"params\":{}}"},
                    {"project/recipes/r.json", "{\"type\":\"sql_query\"}"}, {"project/recipes/r.payload", "SELECT 1"},
                    {"project/wiki/articles/a.json", "{\"name\":\"A\"}"}, {"project/wiki/articles/a.md", "# Ledger"}}) {
                zos.putNextEntry(new ZipEntry(e[0]));
                zos.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        ok(call("POST", P + "import/" + upload(zip.toByteArray(), adminKey(), 200) + "/process", adminKey(), "{\"targetProjectKey\":\"PIMPORTED\"}"));
        // Text files next to their JSON, such as r.payload and a.md, come back in the payload
        // field.
        assertEquals("SELECT 1", ok(call("GET", P + "PIMPORTED/recipes/r", adminKey(), null)).json().get("payload").getAsString());
        assertEquals("# Ledger", ok(call("GET", P + "PIMPORTED/wiki/a", adminKey(), null)).json().get("payload").getAsString());
        // The catalog is flushed before searching so the datasets indexed during import can be
        // found.
        ok(call("POST", "/api/catalog/flush", adminKey(), null));
        String hits = ok(call("GET", "/api/catalog/search?query=imported_ledger&facets=%7B%7D", adminKey(), null)).body();
        // A hit is keyed by project, type and dataset name, so the prefix shows the imported
        // dataset was indexed.
        assertTrue(hits.contains("PIMPORTED.DATASET.imported_ledger."), hits);
    }

    @Test
    void pushToLocalBareRemote(@org.junit.jupiter.api.io.TempDir Path tmp) throws Exception {
        File bare = tmp.resolve("remote.git").toFile();
        // A local bare repository serves as the remote, addressed by its file URI.
        Git.init().setBare(true).setDirectory(bare).call().close();
        ok(call("POST", P + "PB/actions/push-to-git-remote?remote=" + bare.toURI(), adminKey(), null));
        try (Git git = Git.open(bare)) {
            // The push sends both the master branch and the version-1 tag made at creation.
            assertNotNull(git.getRepository().resolve("refs/heads/master"));
            assertNotNull(git.getRepository().resolve("refs/tags/version-1"));
        }
        // An empty remote gives 400, and the plain user gets 403.
        assertEquals(400, call("POST", P + "PB/actions/push-to-git-remote?remote=", adminKey(), null).status());
        assertEquals(403, call("POST", P + "PB/actions/push-to-git-remote?remote=" + bare.toURI(), plainKey, null).status());
    }

    @Test
    void heavyStatusTimelineInterestAndDataQuality() throws Exception {
        // A scenario and a web app are written straight into PB's config so the heavy status has
        // something to report.
        write("projects/PB/scenarios/nightly.json", "{\"id\":\"nightly\",\"name\":\"Nightly\",\"active\":true}");
        write("projects/PB/web_apps/w1.json", "{\"id\":\"w1\",\"name\":\"App\",\"params\":{\"backendEnabled\":true,\"autoStartBackend\":true}}");
        // The creator asks about PB, PA and an unknown key. PA, which it cannot access, is
        // reported as not existing, just like NOPE.
        JsonObject byKey = ok(call("POST", P + "heavy-status/list", creatorKey, "{\"projectKeys\":[\"PB\",\"PA\",\"NOPE\"]}"))
                .json().getAsJsonObject("heavyStatusByProjectKey");
        JsonObject pb = byKey.getAsJsonObject("PB");
        assertTrue(pb.get("projectExists").getAsBoolean());
        assertTrue(pb.get("isProjectAdmin").getAsBoolean());
        assertTrue(pb.getAsJsonObject("scenarioActiveState").get("nightly").getAsBoolean());
        // Although autoStartBackend is set, the backend is reported as STOPPED.
        assertEquals("STOPPED", pb.getAsJsonArray("webappBackendInfoList").get(0).getAsJsonObject().get("state").getAsString());
        assertFalse(byKey.getAsJsonObject("PA").get("projectExists").getAsBoolean());
        assertFalse(byKey.getAsJsonObject("NOPE").get("projectExists").getAsBoolean());

        JsonObject timeline = ok(call("GET", P + "PB/timeline", creatorKey, null)).json();
        // The first timeline item is the project's creation, and the creator appears among the
        // contributors.
        assertEquals("PROJECT_CREATE", timeline.getAsJsonArray("items").get(0).getAsJsonObject().get("action").getAsString());
        assertTrue(timeline.getAsJsonArray("allContributors").toString().contains("proj-creator"));
        JsonObject interest = ok(call("GET", P + "PB/interest", creatorKey, null)).json();
        assertEquals(0, interest.get("starCount").getAsInt());

        // With no data quality rules, the status is an empty object and the timeline an empty
        // array.
        assertEquals("{}", ok(call("GET", P + "PB/data-quality/status", creatorKey, null)).body());
        assertEquals("[]", ok(call("GET", P + "PB/data-quality/timeline", creatorKey, null)).body());
        // A minTimestamp greater than maxTimestamp gives 400.
        assertEquals(400, call("GET", P + "PB/data-quality/timeline?minTimestamp=10&maxTimestamp=5", creatorKey, null).status());
    }

    @Test
    void renamesFollowTheFlow() throws Exception {
        ok(call("POST", P, adminKey(), "{\"projectKey\":\"PR\",\"name\":\"Renames\",\"owner\":\"admin\",\"permissions\":[]}"));
        write("projects/PR/datasets/raw.json", "{\"type\":\"Filesystem\"}");
        write("projects/PR/recipes/prep.json", "{\"type\":\"sync\",\"inputs\":{\"main\":{\"items\":[{\"ref\":\"raw\"}]}},\"outputs\":{}}");
        write("projects/PR/managed_folders/f1.json", "{\"id\":\"f1\",\"name\":\"Files\"}");
        // Exposing raw to PB lets PB's recipe refer to it as PR.raw, which the rename must then
        // rewrite.
        ok(call("PUT", P + "PR/expose", adminKey(), "[{\"type\":\"DATASET\",\"localName\":\"raw\",\"rules\":[{\"targetProject\":\"PB\"}]}]"));
        write("projects/PB/recipes/use.json", "{\"inputs\":{\"main\":{\"items\":[{\"ref\":\"PR.raw\"}]}},\"outputs\":{}}");

        // Renaming raw rewrites PR's recipe input, PB's PR.raw reference and the exposed
        // localName. It removes the old file and commits that removal.
        ok(call("POST", P + "PR/actions/renameDataset", adminKey(), "{\"oldName\":\"raw\",\"newName\":\"clean\"}"));
        File cfg = ApplicationConfigurator.getFile("config", "projects");
        assertFalse(new File(cfg, "PR/datasets/raw.json").exists());
        try (Git git = Git.open(new File(cfg, "PR"))) {
            assertTrue(git.status().call().isClean(), "the removal of the old file is committed too");
        }
        assertTrue(Files.readString(new File(cfg, "PR/recipes/prep.json").toPath()).contains("\"clean\""));
        assertTrue(Files.readString(new File(cfg, "PB/recipes/use.json").toPath()).contains("\"PR.clean\""));
        assertEquals("clean", ok(call("GET", P + "PR/settings", adminKey(), null)).json()
                .getAsJsonObject("exposedObjects").getAsJsonArray("objects").get(0).getAsJsonObject().get("localName").getAsString());
        // Renaming the old name again gives 404, and a name containing a space gives 400.
        assertEquals(404, call("POST", P + "PR/actions/renameDataset", adminKey(), "{\"oldName\":\"raw\",\"newName\":\"x\"}").status());
        assertEquals(400, call("POST", P + "PR/actions/renameDataset", adminKey(), "{\"oldName\":\"clean\",\"newName\":\"bad name\"}").status());

        ok(call("POST", P + "PR/actions/renameRecipe", adminKey(), "{\"oldName\":\"prep\",\"newName\":\"prepare\"}"));
        assertTrue(new File(cfg, "PR/recipes/prepare.json").exists());
        // A managed folder is renamed by id, so the file keeps the name f1.json and only its name
        // field changes.
        ok(call("POST", P + "PR/actions/renameManagedFolder", adminKey(), "{\"id\":\"f1\",\"newName\":\"Docs\"}"));
        assertTrue(Files.readString(new File(cfg, "PR/managed_folders/f1.json").toPath()).contains("Docs"));

        // PB was the only target rule of the exposed object, so unexposing from PB empties the
        // objects list.
        ok(call("PUT", P + "PR/unexpose-to-projects", adminKey(), "[\"PB\"]"));
        assertEquals(0, ok(call("GET", P + "PR/settings", adminKey(), null)).json().getAsJsonObject("exposedObjects").getAsJsonArray("objects").size());
    }

    @Test
    void appManifestOfTemplates() throws Exception {
        ok(call("POST", P, adminKey(), "{\"projectKey\":\"PT\",\"name\":\"Template\",\"owner\":\"admin\",\"permissions\":[]}"));
        // The app manifest gives 400 until projectAppType is APP_TEMPLATE, and after that its id
        // defaults to the project key.
        assertEquals(400, call("GET", P + "PT/app-manifest", adminKey(), null).status());
        JsonObject settings = ok(call("GET", P + "PT/settings", adminKey(), null)).json();
        settings.addProperty("projectAppType", "APP_TEMPLATE");
        ok(call("PUT", P + "PT/settings", adminKey(), settings.toString()));
        assertEquals("PT", ok(call("GET", P + "PT/app-manifest", adminKey(), null)).json().get("id").getAsString());
        ok(call("PUT", P + "PT/app-manifest", adminKey(), "{\"id\":\"PT\",\"label\":\"My app\"}"));
        assertEquals("My app", ok(call("GET", P + "PT/app-manifest", adminKey(), null)).json().get("label").getAsString());
    }

    @Test
    void hadoopAclSyncThroughWebHDFS(@org.junit.jupiter.api.io.TempDir Path root) throws Exception {
        // Binding port 0 gets a free port from the OS, and the socket is closed so the stub can
        // take the port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File stub = new File(System.getProperty("user.dir"), "../stubs/webhdfs_stub.py");
        // The python3 stub is looked up relative to the working directory and serves the temp root
        // as its file system.
        hdfs = new ProcessBuilder("python3", stub.getCanonicalPath(), "--port", String.valueOf(port), "--root", root.toString())
                .redirectErrorStream(true).start();
        // Reading one line blocks until the stub prints its first output, which it does once it is
        // up.
        new java.io.BufferedReader(new java.io.InputStreamReader(hdfs.getInputStream())).readLine();
        // General settings point WebHDFS at the stub's port.
        write("general-settings.json", "{\"hadoopWebHDFSUrl\":\"http://127.0.0.1:" + port + "\"}");
        // With ${projectKey} replaced, events resolves to /data/PA/events, which exists, so its
        // message is SUCCESS. gone points at a missing path, so its message is ERROR.
        Files.createDirectories(root.resolve("data/PA/events"));
        write("projects/PA/datasets/events.json", "{\"type\":\"HDFS\",\"params\":{\"path\":\"/data/${projectKey}/events\"}}");
        write("projects/PA/datasets/gone.json", "{\"type\":\"HDFS\",\"params\":{\"path\":\"/data/missing\"}}");

        JsonObject fr = ok(call("POST", P + "PA/actions/sync", adminKey(), null)).json();
        JsonArray msgs = fr.getAsJsonObject("result").getAsJsonArray("messages");
        assertEquals("SUCCESS", msgs.get(0).getAsJsonObject().get("severity").getAsString(), fr.toString());
        assertEquals("ERROR", msgs.get(1).getAsJsonObject().get("severity").getAsString());
        // The stub records ACLs in .acls.json: admin as owner gets rwx, and proj-plain with
        // READ_CONF gets r-x.
        String acls = Files.readString(root.resolve(".acls.json"));
        assertTrue(acls.contains("user:admin:rwx") && acls.contains("user:proj-plain:r-x"), acls);
        // Both HDFS datasets are removed so later tests on PA don't find them.
        write("projects/PA/datasets/events.json", null);
        write("projects/PA/datasets/gone.json", null);
    }

    @Test
    void rulesOnCreation() throws Exception {
        String body = "{\"projectKey\":\"PX\",\"name\":\"X\",\"owner\":\"proj-plain\",\"permissions\":[]}";
        // Without the project creation right, the plain user gets 403 for creating, duplicating,
        // processing an import or uploading one.
        assertEquals(403, call("POST", P, plainKey, body).status());
        assertEquals(403, call("POST", P + "PA/duplicate", plainKey, "{\"targetProjectKey\":\"PY\",\"targetProjectName\":\"Y\"}").status());
        // Duplicating onto the existing key PA gives 400 even for the creator.
        assertEquals(400, call("POST", P + "PB/duplicate", creatorKey, "{\"targetProjectKey\":\"PA\",\"targetProjectName\":\"Y\"}").status());
        assertEquals(403, call("POST", P + "import/x/process", plainKey, "{}").status());
        upload(new byte[] {1, 2, 3}, plainKey, 403);
        // Refused with 400 are a malformed key, a missing name, null permissions, an existing key
        // and a blank tag.
        assertEquals(400, call("POST", P, adminKey(), "{\"projectKey\":\"bad key!\",\"name\":\"X\",\"owner\":\"admin\",\"permissions\":[]}").status());
        assertEquals(400, call("POST", P, adminKey(), "{\"projectKey\":\"PX\",\"owner\":\"admin\",\"permissions\":[]}").status());
        assertEquals(400, call("POST", P, adminKey(), "{\"projectKey\":\"PX\",\"name\":\"X\",\"owner\":\"admin\",\"permissions\":null}").status());
        assertEquals(400, call("POST", P, adminKey(), "{\"projectKey\":\"PA\",\"name\":\"X\",\"owner\":\"admin\",\"permissions\":[]}").status());
        assertEquals(400, call("POST", P, adminKey(), "{\"projectKey\":\"PX\",\"name\":\"X\",\"owner\":\"admin\",\"permissions\":[],\"tags\":[\" \"]}").status());
        // An upload that is not a zip gives 400 for the admin.
        upload("not a zip".getBytes(StandardCharsets.UTF_8), adminKey(), 400);
    }

    @Test
    void rulesOnAccess() throws Exception {
        // An unknown project gives 404 for read, settings and delete.
        assertEquals(404, call("GET", P + "NOPE", adminKey(), null).status());
        assertEquals(404, call("GET", P + "NOPE/settings", adminKey(), null).status());
        assertEquals(404, call("DELETE", P + "NOPE", adminKey(), null).status());
        // Refused with 403 are any access to PB, and settings, variable and tag writes, export and
        // delete on PA, which proj-plain may only read. A call with no key is refused too.
        assertEquals(403, call("GET", P + "PB", plainKey, null).status());
        assertEquals(403, call("GET", P + "PA/settings", plainKey, null).status());
        assertEquals(403, call("PUT", P + "PA/variables", plainKey, "{\"standard\":{},\"local\":{}}").status());
        assertEquals(403, call("PUT", P + "PA/tags", plainKey, "{\"tags\":{}}").status());
        assertEquals(403, call("GET", P + "PA/export", plainKey, null).status());
        assertEquals(403, call("DELETE", P + "PA", plainKey, null).status());
        assertEquals(403, call("GET", P + "PA", null, null).status());
        // A metadata body without a label, an empty tag name and a settings body that isn't JSON
        // each give 400.
        assertEquals(400, call("PUT", P + "PA/metadata", adminKey(), "{\"tags\":[]}").status());
        assertEquals(400, call("PUT", P + "PA/tags", adminKey(), "{\"tags\":{\"\":{}}}").status());
        assertEquals(400, call("PUT", P + "PA/settings", adminKey(), "{not json").status());
    }
}
