/*
 * Tests the dataset action endpoints of project DSACT on three datasets: people, an inline dataset
 * built from an uploaded CSV; sales, a filesystem dataset partitioned by day with
 * semicolon-separated files; and orders, a PostgreSQL dataset on a table the setup recreates. The
 * metric and check actions return their result in the response, which result and value read. The
 * Hive metastore and Elasticsearch tests start Python stub servers through startStub and keep the
 * processes in static fields, which AfterAll stops. The Hive test also writes the metastore URL
 * into the general settings, and nothing resets it afterwards.
 */
package com.daltetra.dip.server.api.datasets;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIDatasetsActionsControllerTest {
    static final String D = "/publicapi/projects/DSACT/datasets/";
    static final HttpClient http = HttpClient.newHttpClient();
    /**
     * Null until the test that needs the stub starts it.
     */
    static Process hive;
    static Process es;

    @BeforeAll
    static void start() throws Exception {
        DatasetsTestEnv.start();
        DatasetsTestEnv.project("DSACT");
        ok(call("POST", D + "managed", adminKey(), "{\"name\":\"people\",\"creationSettings\":{\"inlineDataset\":true}}"));
        // Three rows with ages 30, 40 and 50 and no empty names.
        ok(com.daltetra.dip.BackendHarness.callMultipart(D + "people/uploaded/files", adminKey(), "a.csv",
                "id,name,age\n1,Ann,30\n2,Bob,40\n3,Cy,50\n".getBytes(StandardCharsets.UTF_8)));
        ok(call("POST", D, adminKey(), "{\"projectKey\":\"DSACT\",\"name\":\"sales\",\"type\":\"Filesystem\",\"params\":{\"connection\":\"ds-files\","
                + "\"path\":\"/sales\"},\"partitioning\":{\"dimensions\":[{\"name\":\"day\"}]},\"schema\":{\"columns\":[{\"name\":\"item\",\"type\":\"string\"},"
                + "{\"name\":\"qty\",\"type\":\"int\"},{\"name\":\"price\",\"type\":\"double\"}]}}"));
        for (String day : new String[] {"2024-01-01", "2024-01-02"}) {
            File f = new File(DatasetsTestEnv.filesRoot, "DSACT/sales/" + day + "/part.csv");
            f.getParentFile().mkdirs();
            // Both day partitions get the same two rows; the second item is quoted because it
            // contains the separator, and detection must still find ; as the separator and a
            // header row.
            Files.writeString(f.toPath(), "item;qty;price\npen;3;1.5\n\"ink; blue\";10;2\n");
        }
        // The table is dropped first so that every run starts from the same three rows.
        DatasetsTestEnv.pgExec("DROP TABLE IF EXISTS dsact_orders");
        DatasetsTestEnv.pgExec("CREATE TABLE dsact_orders (id INTEGER, customer VARCHAR(50), amount DOUBLE PRECISION)");
        // The single NULL customer is what COUNT_NULL later counts as 1.
        DatasetsTestEnv.pgExec("INSERT INTO dsact_orders VALUES (1, 'Ann', 10.5), (2, 'Bob', 20), (3, NULL, 4.5)");
        ok(call("POST", D, adminKey(), "{\"projectKey\":\"DSACT\",\"name\":\"orders\",\"type\":\"PostgreSQL\",\"params\":{\"connection\":\"ds-pg\","
                + "\"table\":\"dsact_orders\"},\"schema\":{\"columns\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"customer\",\"type\":\"string\"},"
                + "{\"name\":\"amount\",\"type\":\"double\"}]}}"));
    }

    @AfterAll
    static void stop() {
        // Only processes that were actually started are destroyed.
        if (hive != null) hive.destroy();
        if (es != null) es.destroy();
    }

    static String startStub(String script, Process[] holder) throws Exception {
        // The script path is resolved against the working directory; --port 0 is passed, and the
        // port the stub actually uses is read back from its output.
        Process p = new ProcessBuilder("python3", new File("../stubs/" + script).getAbsolutePath(), "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The array hands the process back to the caller alongside the URL.
        holder[0] = p;
        return "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine().split(" ")[1];
    }

    static JsonObject result(String path, String body) throws Exception {
        // Requires the result to be present in the response itself, unlike the futures that
        // waitFuture handles.
        JsonObject fr = ok(call("POST", D + path, adminKey(), body)).json();
        assertTrue(fr.has("result"), fr.toString());
        return fr.getAsJsonObject("result");
    }

    static String value(JsonObject computation, String metricId) {
        for (var e : computation.getAsJsonArray("computed")) {
            JsonObject v = e.getAsJsonObject();
            // Returns null when the metric was computed without a value, and throws when it was
            // not computed at all.
            if (v.getAsJsonObject("metric").get("id").getAsString().equals(metricId)) return v.has("value") ? v.get("value").getAsString() : null;
        }
        throw new AssertionError(metricId + " not computed in " + computation);
    }

    @Test
    void computesMetricsOnFilesAndPostgreSQL() throws Exception {
        // The first %s is the column to average and the second is the column whose nulls are
        // counted.
        String probes = "{\"probes\":[{\"type\":\"records\"},{\"type\":\"col_stats\",\"configuration\":{\"aggregates\":[{\"column\":\"%s\",\"aggregated\":\"AVG\"},"
                + "{\"column\":\"%s\",\"aggregated\":\"COUNT_NULL\"}]}}]}";
        JsonObject files = result("people/actions/computeMetrics", String.format(probes, "age", "name"));
        assertEquals("3", value(files, "records:COUNT_RECORDS"));
        // The average of 30, 40 and 50 is 40.
        assertEquals("40", value(files, "col_stats:AVG:age"));
        JsonObject pg = result("orders/actions/computeMetrics", String.format(probes, "amount", "customer"));
        assertEquals("3", value(pg, "records:COUNT_RECORDS"));
        assertEquals("1", value(pg, "col_stats:COUNT_NULL:customer"));
        // Only partition 2024-01-02 is read, and it holds two rows.
        assertEquals("2", value(result("sales/actions/computeMetrics?partition=2024-01-02", null), "records:COUNT_RECORDS"));
    }

    @Test
    void computesOnlyTheMetricsOfTheIds() throws Exception {
        JsonObject sd = ok(call("GET", D + "people", adminKey(), null)).json();
        // The stored metrics settings are replaced with records plus MIN and MAX of age, since
        // computeMetricsFromIds computes only ids declared there.
        sd.add("metrics", JsonParser.parseString("{\"probes\":[{\"type\":\"records\"},{\"type\":\"col_stats\",\"configuration\":{\"aggregates\":"
                + "[{\"column\":\"age\",\"aggregated\":\"MIN\"},{\"column\":\"age\",\"aggregated\":\"MAX\"}]}}]}"));
        ok(call("PUT", D + "people", adminKey(), sd.toString()));
        JsonArray computed = result("people/actions/computeMetricsFromIds", "{\"metricIds\":[\"col_stats:MAX:age\"]}").getAsJsonArray("computed");
        assertEquals(1, computed.size());
        assertEquals("50", computed.get(0).getAsJsonObject().get("value").getAsString());
        // SUM of age is not declared in the settings, so asking for it gives 400.
        assertEquals(400, call("POST", D + "people/actions/computeMetricsFromIds", adminKey(), "{\"metricIds\":[\"col_stats:SUM:age\"]}").status());
    }

    @Test
    void runsTheGivenChecksAndStoresTheirResults() throws Exception {
        // orders has 3 rows, above the maximum of 2, so the count rule errors; the smallest
        // amount, 4.5, is at least 1, so the min rule passes.
        JsonObject report = result("orders/actions/runChecks", "{\"checks\":[{\"type\":\"RecordCountInRangeRule\",\"params\":{\"maximum\":2}},"
                + "{\"type\":\"ColumnMinInRangeRule\",\"params\":{\"column\":\"amount\",\"minimum\":1}}]}");
        assertEquals("ERROR", report.get("outcome").getAsString());
        JsonArray results = report.getAsJsonArray("results");
        assertEquals("ERROR OK", results.get(0).getAsJsonObject().get("outcome").getAsString() + " " + results.get(1).getAsJsonObject().get("outcome").getAsString());
        // Checks given without an id get one made of their type and an underscore.
        assertTrue(results.get(0).getAsJsonObject().get("ruleId").getAsString().startsWith("RecordCountInRangeRule_"));
        // The run is stored, so the dataset's status becomes ERROR.
        assertEquals("\"ERROR\"", ok(call("GET", D + "orders/data-quality/status", adminKey(), null)).body());
    }

    @Test
    void synchronizesWithTheHiveMetastoreBothWays() throws Exception {
        // Runs before the URL is set, while no metastore is configured.
        assertEquals(400, call("POST", D + "sales/actions/synchronizeHiveMetastore", adminKey(), null).status(), "no metastore set");
        Process[] h = new Process[1];
        String url = startStub("hive_metastore_stub.py", h);
        hive = h[0];
        // The URL is saved directly through the settings DAO in a write transaction and committed,
        // so the next request sees it.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            var dao = SpringUtils.getBean(com.daltetra.dip.dao.GeneralSettingsDAO.class);
            var gs = dao.read();
            gs.hiveMetastoreUrl = url;
            dao.save(gs);
            t.commit("Hive metastore");
        }
        JsonObject messages = ok(call("POST", D + "sales/actions/synchronizeHiveMetastore", adminKey(), null)).json();
        assertEquals("SUCCESS", messages.get("maxSeverity").getAsString(), messages.toString());
        // The table is expected in database default under the name dsact_sales, the project key
        // and dataset name joined by an underscore.
        String tableUrl = url + "/databases/default/tables/dsact_sales";
        JsonObject table = JsonParser.parseString(http.send(HttpRequest.newBuilder(URI.create(tableUrl)).build(), HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
        assertEquals("[{\"name\":\"item\",\"type\":\"string\"},{\"name\":\"qty\",\"type\":\"int\"},{\"name\":\"price\",\"type\":\"double\"}]", table.get("columns").toString());
        // One partition for each of the two day folders.
        assertEquals(2, table.getAsJsonArray("partitions").size());

        // A column is added on the stub's side; updateFromHive must bring it in as the dataset's
        // fourth column while keeping the day partitioning.
        table.getAsJsonArray("columns").add(JsonParser.parseString("{\"name\":\"shop\",\"type\":\"varchar(20)\"}"));
        http.send(HttpRequest.newBuilder(URI.create(tableUrl)).PUT(HttpRequest.BodyPublishers.ofString(table.toString())).build(), HttpResponse.BodyHandlers.ofString());
        ok(call("POST", D + "sales/actions/updateFromHive", adminKey(), null));
        JsonObject sd = ok(call("GET", D + "sales", adminKey(), null)).json();
        assertEquals("shop", sd.getAsJsonObject("schema").getAsJsonArray("columns").get(3).getAsJsonObject().get("name").getAsString());
        assertEquals("day", sd.getAsJsonObject("partitioning").getAsJsonArray("dimensions").get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    void detectsFormatAndSchemaOfFiles() throws Exception {
        JsonObject fr = ok(call("POST", D + "sales/actions/testAndDetectSettings/fsLike", adminKey(), "{\"detectPossibleFormats\":true,\"inferStorageTypes\":true}")).json();
        // Detection may answer directly or with a future, and both are unwrapped to the same
        // result object.
        JsonObject r = fr.has("result") ? fr.getAsJsonObject("result") : JsonParser.parseString(com.daltetra.dip.utils.JSON.json(
                SpringUtils.getBean(com.daltetra.dip.futures.FutureService.class).waitForFinalResponse(fr.get("jobId").getAsString()))).getAsJsonObject().getAsJsonObject("result");
        // The two day files are the files that were found.
        assertEquals(2, r.get("fileCount").getAsInt());
        assertEquals(";", r.getAsJsonObject("format").get("separator").getAsString());
        assertTrue(r.getAsJsonObject("format").get("parseHeaderRow").getAsBoolean());
        assertEquals("[{\"name\":\"item\",\"type\":\"string\"},{\"name\":\"qty\",\"type\":\"int\"},{\"name\":\"price\",\"type\":\"double\"}]",
                r.getAsJsonObject("schemaDetected").get("columns").toString());
    }

    @Test
    void readsTheColumnsOfAnSQLTable() throws Exception {
        JsonObject r = ok(call("POST", D + "orders/actions/testAndDetectSettings/externalSQL", adminKey(), null)).json();
        assertTrue(r.get("tableExists").getAsBoolean());
        assertEquals("[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"customer\",\"type\":\"string\"},{\"name\":\"amount\",\"type\":\"double\"}]",
                r.getAsJsonObject("schemaDetected").get("columns").toString());
        // The table's columns match the schema that orders was declared with.
        assertTrue(r.get("schemaMatchesDataset").getAsBoolean());
    }

    @Test
    void readsTheMappingOfAnElasticsearchIndex() throws Exception {
        Process[] h = new Process[1];
        String url = startStub("elasticsearch_stub.py", h);
        es = h[0];
        // Indexing one document gives the index a mapping; the expected detected types are bigint
        // for the integer id and double for score.
        http.send(HttpRequest.newBuilder(URI.create(url + "/dsact_docs/_doc/1")).PUT(HttpRequest.BodyPublishers.ofString("{\"id\":1,\"name\":\"Ann\",\"score\":2.5}")).build(),
                HttpResponse.BodyHandlers.ofString());
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"dsact-es\",\"type\":\"ElasticSearch\",\"params\":{\"url\":\"" + url + "\"}}"));
        ok(call("POST", D, adminKey(), "{\"projectKey\":\"DSACT\",\"name\":\"docs\",\"type\":\"ElasticSearch\",\"params\":{\"connection\":\"dsact-es\",\"index\":\"dsact_docs\"}}"));
        JsonObject r = ok(call("POST", D + "docs/actions/testAndDetectSettings/elasticsearch", adminKey(), null)).json();
        assertTrue(r.get("indexExists").getAsBoolean());
        assertEquals("[{\"name\":\"id\",\"type\":\"bigint\"},{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"score\",\"type\":\"double\"}]",
                r.getAsJsonObject("schemaDetected").get("columns").toString());
    }

    @Test
    void rightsTypesAndMissingDatasetsAreChecked() throws Exception {
        String reader = DatasetsTestEnv.readerKey;
        // The reader may run none of these actions; the action name is the failure message.
        for (String action : List.of("computeMetrics", "computeMetricsFromIds", "runChecks", "updateFromHive")) {
            assertEquals(403, call("POST", D + "people/actions/" + action, reader, null).status(), action);
        }
        assertEquals(403, call("POST", D + "people/actions/synchronizeHiveMetastore", null, null).status());
        // externalSQL detection on the non-SQL people dataset, a partition on a dataset without
        // partitions and an unknown probe type each give 400, and an unknown dataset gives 404.
        assertEquals(400, call("POST", D + "people/actions/testAndDetectSettings/externalSQL", adminKey(), null).status());
        assertEquals(400, call("POST", D + "people/actions/computeMetrics?partition=x", adminKey(), null).status());
        assertEquals(400, call("POST", D + "people/actions/computeMetrics", adminKey(), "{\"probes\":[{\"type\":\"nope\"}]}").status());
        assertEquals(404, call("POST", D + "nope/actions/computeMetrics", adminKey(), null).status());
    }
}
