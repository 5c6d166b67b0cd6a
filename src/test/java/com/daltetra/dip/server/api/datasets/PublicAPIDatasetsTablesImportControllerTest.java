/*
 * Exercises the tables-import actions of project TIMP: listing schemas, namespaces, indices and
 * tables on a connection, preparing import candidates from keys, and executing candidates into
 * datasets. start() creates schema ti_src holding table people in PostgreSQL; other tests start
 * python3 processes speaking Elasticsearch, Iceberg REST or WebHDFS and register connections for
 * them. Listing tables, preparing and executing return futures; result() waits for their final
 * state through FutureService. Candidates from prepare-from-keys can be edited before being sent
 * back to execute-from-candidates, which creates the datasets whose rows are then read through the
 * data endpoint.
 */
package com.daltetra.dip.server.api.datasets;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.BackendHarness.env;
import static com.daltetra.dip.server.api.datasets.DatasetsTestEnv.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIDatasetsTablesImportControllerTest {
    /**
     * Base path of all tables-import actions; tests append the action name and query.
     */
    static final String A = "/publicapi/projects/TIMP/datasets/tables-import/actions/";
    /**
     * Processes are static so stop() can destroy whichever ones the tests started.
     */
    static Process es;
    static Process iceberg;
    static Process hdfs;

    @BeforeAll
    static void start() throws Exception {
        DatasetsTestEnv.start();
        DatasetsTestEnv.project("TIMP");
        // Dropping with CASCADE and recreating leaves ti_src holding only people, which
        // listsTables relies on when it expects exactly one table.
        DatasetsTestEnv.pgExec("DROP SCHEMA IF EXISTS ti_src CASCADE");
        DatasetsTestEnv.pgExec("CREATE SCHEMA ti_src");
        DatasetsTestEnv.pgExec("CREATE TABLE ti_src.people (id integer, name text, born timestamp)");
        // Bob's NULL timestamp gives the imported data a missing value.
        DatasetsTestEnv.pgExec("INSERT INTO ti_src.people VALUES (1, 'Ann', '1990-01-02 00:00:00'), (2, 'Bob', NULL)");
    }

    @AfterAll
    static void stop() {
        // Entries stay null for tests that did not run, so they are skipped.
        for (Process p : new Process[] {es, iceberg, hdfs}) {
            if (p != null) p.destroy();
        }
    }

    /**
     * A future that is no longer alive already carries its final state; otherwise the call blocks
     * in-process on FutureService, and the final response is serialized and re-parsed so both
     * paths yield the same Gson shape. A future that ended without "result", such as one ending in
     * an error, fails the assertion.
     */
    static JsonObject result(JsonObject future) throws Exception {
        JsonObject done = !future.get("alive").getAsBoolean() ? future : JsonParser.parseString(com.daltetra.dip.utils.JSON.json(
                SpringUtils.getBean(FutureService.class).waitForFinalResponse(future.get("jobId").getAsString()))).getAsJsonObject();
        assertTrue(done.has("result"), done.toString());
        return done;
    }

    /**
     * Returns a bare JsonElement because some actions answer with a plain array and others with a
     * future object.
     */
    static JsonElement get(String path) throws Exception {
        return JsonParser.parseString(ok(call("GET", A + path, adminKey(), null)).body());
    }

    /**
     * The keys array is spliced into the body as raw JSON text, so callers must pass a valid
     * array.
     */
    static JsonObject prepare(String keys) throws Exception {
        return result(ok(call("POST", A + "prepare-from-keys", adminKey(), "{\"keys\":" + keys + "}")).json()).getAsJsonObject("result");
    }

    @Test
    void listsSchemas() throws Exception {
        assertTrue(get("list-schemas?connectionName=ds-pg").getAsJsonArray().contains(JsonParser.parseString("\"ti_src\"")));
        JsonArray withCatalog = get("list-schemas-with-catalog?connectionName=ds-pg").getAsJsonArray();
        // The catalog is the database name, taken from DIP_TEST_PG_DATABASE or "dip_test" when
        // that variable is unset.
        assertTrue(withCatalog.contains(JsonParser.parseString("{\"catalog\":\"" + env("DIP_TEST_PG_DATABASE", "dip_test") + "\",\"schema\":\"ti_src\"}")),
                withCatalog.toString());
    }

    @Test
    void listsTables() throws Exception {
        // For a SQL connection, list-tables answers with a future rather than a plain array.
        JsonArray tables = result(get("list-tables?connectionName=ds-pg&schemaName=ti_src").getAsJsonObject()).getAsJsonArray("result");
        assertEquals(1, tables.size());
        assertEquals("people", tables.get(0).getAsJsonObject().get("table").getAsString());
    }

    @Test
    void preparesCandidatesWithTheTablesColumns() throws Exception {
        JsonObject candidates = prepare("[{\"connection\":\"ds-pg\",\"schema\":\"ti_src\",\"table\":\"people\"}]");
        JsonObject sql = candidates.getAsJsonArray("sqlImportCandidates").get(0).getAsJsonObject();
        assertEquals("people", sql.get("datasetName").getAsString());
        // Column types are mapped: integer to int, text to string, timestamp to date, keeping the
        // table's column order.
        assertEquals("[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"born\",\"type\":\"date\"}]",
                sql.getAsJsonObject("datasetSchema").getAsJsonArray("columns").toString());
    }

    @Test
    void executesCandidatesAsDatasetsWhoseRowsStream() throws Exception {
        JsonObject candidates = prepare("[{\"connection\":\"ds-pg\",\"schema\":\"ti_src\",\"table\":\"people\"}]");
        // Renaming the candidate before execution makes the dataset appear as imported_people, the
        // name read back below.
        candidates.getAsJsonArray("sqlImportCandidates").get(0).getAsJsonObject().addProperty("datasetName", "imported_people");
        JsonObject msgs = result(ok(call("POST", A + "execute-from-candidates", adminKey(), candidates.toString())).json()).getAsJsonObject("result");
        assertTrue(msgs.get("success").getAsBoolean(), msgs.toString());
        // The columns parameter projects id and name, and every value comes back as a string.
        assertEquals("[[\"1\",\"Ann\"],[\"2\",\"Bob\"]]",
                ok(call("GET", "/publicapi/projects/TIMP/datasets/imported_people/data?columns=id,name", adminKey(), null)).body());
    }

    @Test
    void listsAndImportsElasticsearchIndices() throws Exception {
        es = stub("elasticsearch_stub.py", "--port", "0");
        // The process prints a first line whose second space-separated token is the port it bound
        // after being given port 0.
        String url = "http://localhost:" + new BufferedReader(new InputStreamReader(es.getInputStream(), StandardCharsets.UTF_8)).readLine().split(" ")[1];
        // One document is indexed straight into the process over HTTP, before the connection
        // exists, so the index has data to import; the response is ignored.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/ti_cities/_doc/1")).PUT(HttpRequest.BodyPublishers.ofString(
                "{\"city\":\"Paris\",\"pop\":2}")).build(), HttpResponse.BodyHandlers.ofString());
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"ti-es\",\"type\":\"ElasticSearch\",\"params\":{\"url\":\"" + url + "\"}}"));
        JsonObject listed = result(get("list-indices?connectionName=ti-es").getAsJsonObject()).getAsJsonObject("result");
        assertEquals("[\"ti_cities\"]", listed.getAsJsonArray("indices").toString());
        JsonObject candidates = prepare("[{\"connection\":\"ti-es\",\"table\":\"ti_cities\"}]");
        assertTrue(result(ok(call("POST", A + "execute-from-candidates", adminKey(), candidates.toString())).json()).getAsJsonObject("result").get("success").getAsBoolean());
        // No candidate was renamed, so the dataset takes the index name ti_cities, and the numeric
        // pop comes back as the string "2".
        assertEquals("[[\"Paris\",\"2\"]]", ok(call("GET", "/publicapi/projects/TIMP/datasets/ti_cities/data", adminKey(), null)).body());
    }

    /**
     * Scripts resolve against ../stubs relative to the working directory; stderr goes to the test
     * output, while stdout stays piped so callers can read the first line.
     */
    static Process stub(String script, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("python3", new File("../stubs/" + script).getAbsolutePath()));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    @Test
    void listsIcebergNamespacesAndTables() throws Exception {
        Path root = Files.createTempDirectory("ti-iceberg");
        // The expected listing below has namespaces logs, sales and sales.eu, with orders, which
        // holds a metadata directory, as the one table of sales.eu.
        Files.createDirectories(root.resolve("sales/eu/orders/metadata"));
        Files.createDirectories(root.resolve("logs"));
        iceberg = stub("iceberg_rest_stub.py", "--port", "0", "--root", root.toString());
        String url = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(iceberg.getInputStream(), StandardCharsets.UTF_8)).readLine().split(" ")[1];
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"ti-ice\",\"type\":\"Iceberg\",\"params\":{\"catalogUrl\":\"" + url + "\"}}"));
        assertEquals("[\"logs\",\"sales\",\"sales.eu\"]", get("list-namespaces?connectionName=ti-ice").toString());
        JsonArray tables = result(get("list-tables?connectionName=ti-ice&namespace=sales.eu").getAsJsonObject()).getAsJsonArray("result");
        assertEquals("sales.eu/orders", tables.get(0).getAsJsonObject().get("schema").getAsString() + "/" + tables.get(0).getAsJsonObject().get("table").getAsString());
    }

    @Test
    void listsHiveDatabasesAndTablesOfTheVirtualConnection() throws Exception {
        Path root = Files.createTempDirectory("ti-hdfs");
        Files.createDirectories(root.resolve("user/hive/warehouse/sales.db/orders"));
        Files.createDirectories(root.resolve("user/hive/warehouse/logs"));
        int port;
        // This script takes an explicit port, so a free one is found by binding port 0 and closing
        // the socket before the process starts.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        hdfs = stub("webhdfs_stub.py", "--port", String.valueOf(port), "--root", root.toString());
        // The first output line is read and discarded only to wait until the process is serving.
        new BufferedReader(new InputStreamReader(hdfs.getInputStream(), StandardCharsets.UTF_8)).readLine();
        JsonElement before;
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            // The whole general-settings.json is replaced by one holding only hadoopWebHDFSUrl, so
            // the old content, or an empty object when absent, is kept for the finally block.
            before = t.exists("general-settings.json") ? t.readObjectUnsafe("general-settings.json", JsonElement.class) : new JsonObject();
            t.writeObject("general-settings.json", JsonParser.parseString("{\"hadoopWebHDFSUrl\":\"http://127.0.0.1:" + port + "\"}"));
            t.commit("Hive import test setup");
        }
        try {
            // The virtual Hive connection name is URL-encoded for the query string; list-tables
            // takes the database name appended after the colon.
            String hive = URLEncoder.encode("@virtual(hive):", StandardCharsets.UTF_8);
            // sales.db yields database "sales", and "default" is listed too although no default.db
            // directory was created.
            assertEquals("[\"default\",\"sales\"]", get("list-schemas?connectionName=" + hive).toString());
            assertEquals("[{\"schema\":\"default\"},{\"schema\":\"sales\"}]", get("list-schemas-with-catalog?connectionName=" + hive).toString());
            JsonArray tables = result(get("list-tables?connectionName=" + hive + "sales").getAsJsonObject()).getAsJsonArray("result");
            assertEquals("[{\"schema\":\"sales\",\"table\":\"orders\",\"type\":\"TABLE\"}]", tables.toString());
        } finally {
            // Restores the saved settings even when an assertion failed, so later tests see the
            // previous WebHDFS setting.
            try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
                t.writeObject("general-settings.json", before);
                t.commit("Hive import test teardown");
            }
        }
    }

    @Test
    void rules() throws Exception {
        // 403: the reader may read the project, not write its configuration, so not even list
        assertEquals(403, call("GET", A + "list-schemas?connectionName=ds-pg", DatasetsTestEnv.readerKey, null).status());
        assertEquals(403, call("GET", A + "list-tables?connectionName=ds-pg", DatasetsTestEnv.readerKey, null).status());
        assertEquals(403, call("POST", A + "prepare-from-keys", DatasetsTestEnv.readerKey, "{\"keys\":[]}").status());
        assertEquals(403, call("POST", A + "execute-from-candidates", DatasetsTestEnv.readerKey, "{}").status());
        // 400: unknown connection (a clear error), a connection of the wrong type, a malformed body
        for (String action : new String[] {"list-schemas", "list-namespaces", "list-schemas-with-catalog", "list-tables", "list-indices"}) {
            assert400(action + "?connectionName=nope", "Connection does not exist: nope");
        }
        assert400("list-indices?connectionName=ds-pg", "Expected ElasticSearch connection type, got PostgreSQL");
        assert400("list-namespaces?connectionName=ds-pg", "Expected Iceberg connection type, got PostgreSQL");
        assert400("list-schemas?connectionName=ds-files", "Expected SQL connection type, got Filesystem");
        assert400("list-tables?connectionName=ds-files", "Expected SQL or Iceberg connection type, got Filesystem");
        // The body is cut off mid-object, so it cannot be parsed.
        assertEquals(400, call("POST", A + "prepare-from-keys", adminKey(), "{\"keys\":").status());
        // A key with a connection but no table is refused.
        assertEquals(400, call("POST", A + "prepare-from-keys", adminKey(), "{\"keys\":[{\"connection\":\"ds-pg\"}]}").status());
        // a candidate whose table is gone is reported as an error and not imported
        JsonObject msgs = result(ok(call("POST", A + "execute-from-candidates", adminKey(), "{\"sqlImportCandidates\":[{\"datasetName\":\"taken\",\"connectionName\":\"ds-pg\","
                + "\"schema\":\"ti_src\",\"table\":\"gone\"}]}")).json()).getAsJsonObject("result");
        assertTrue(msgs.get("error").getAsBoolean(), msgs.toString());
        assertEquals(404, call("GET", "/publicapi/projects/TIMP/datasets/taken", adminKey(), null).status());
        // 404: a key on a connection that does not exist, a project that does not exist
        assertEquals(404, call("GET", "/publicapi/projects/NOPE/datasets/tables-import/actions/list-schemas?connectionName=ds-pg", adminKey(), null).status());
        // An unknown connection inside a key yields 404, while the same name as a listing
        // parameter yields 400.
        assertEquals(404, call("POST", A + "prepare-from-keys", adminKey(), "{\"keys\":[{\"connection\":\"nope\",\"table\":\"t\"}]}").status());
    }

    /**
     * Only for GET listing actions; the message is checked as a substring of the body, which is
     * also shown when the status differs.
     */
    static void assert400(String path, String message) throws Exception {
        com.daltetra.dip.BackendHarness.Response r = call("GET", A + path, adminKey(), null);
        assertEquals(400, r.status(), r.body());
        assertTrue(r.body().contains(message), r.body());
    }
}
