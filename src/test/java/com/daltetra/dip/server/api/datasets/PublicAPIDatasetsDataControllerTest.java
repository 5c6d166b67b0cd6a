/*
 * Exercises the dataset data endpoints: streaming rows in several formats with column choice,
 * filters and sampling, read sessions, copying into PostgreSQL, reading and clearing partitions,
 * uploads into an UploadedFiles dataset, searching an Elasticsearch index, and the refused
 * requests. The setup makes project DSDATA and a Filesystem dataset "people" holding the four rows
 * of ROWS, which most tests read. Copies and searches answer with a future, which waitFuture turns
 * into its final response. The search test starts an external stub process and keeps it in a
 * static field, so the after-all hook can stop it whichever test ran last.
 */
package com.daltetra.dip.server.api.datasets;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.server.api.datasets.DatasetsTestEnv.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.server.SpringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIDatasetsDataControllerTest {
    static final String D = "/publicapi/projects/DSDATA/datasets/";
    /**
     * Four rows, two of them in Paris (ids 1 and 3). The third name holds a comma and so is
     * quoted, and the tests expect it back as "Cy, Jr".
     */
    static final String ROWS = "id,name,city\n1,Ann,Paris\n2,Bob,Lyon\n3,\"Cy, Jr\",Paris\n4,Dan,Nice\n";
    /**
     * This stays null unless the search test ran, hence the null check when stopping.
     */
    static Process es;
    static String esURL;

    @BeforeAll
    static void start() throws Exception {
        DatasetsTestEnv.start();
        DatasetsTestEnv.project("DSDATA");
        ok(call("POST", D, adminKey(), DatasetsTestEnv.filesDataset("DSDATA", "people", "/people")));
        Files.writeString(new File(DatasetsTestEnv.filesRoot, "DSDATA/people/part-1.csv").toPath(), ROWS);
    }

    @AfterAll
    static void stop() {
        if (es != null) es.destroy();
    }

    /**
     * Reads with the admin key, passes the response through ok and returns the raw body text.
     */
    static String get(String path) throws Exception {
        return ok(call("GET", D + path, adminKey(), null)).body();
    }

    /**
     * Filters and JSON parameters hold spaces, quotes and braces, so every value is URL-encoded
     * before it goes into the query string.
     */
    static String q(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * A future that is still alive is awaited through FutureService by its jobId. The final
     * response is serialized with JSON.json and parsed again into Gson, and it must hold a
     * "result".
     */
    static JsonObject waitFuture(JsonObject future) throws Exception {
        // A future done when it answered was handed out with its result then.
        if (!future.get("alive").getAsBoolean()) return future;
        JsonObject done = JsonParser.parseString(com.daltetra.dip.utils.JSON.json(
                SpringUtils.getBean(FutureService.class).waitForFinalResponse(future.get("jobId").getAsString()))).getAsJsonObject();
        assertTrue(done.has("result"), done.toString());
        return done;
    }

    @Test
    void streamsRowsInFormatsWithColumnsFilterAndSampling() throws Exception {
        // With no format given, the body is a JSON array with one array of string values per row,
        // in the file's order.
        JsonArray all = JsonParser.parseString(get("people/data")).getAsJsonArray();
        assertEquals(4, all.size());
        assertEquals("Cy, Jr", all.get(2).getAsJsonArray().get(1).getAsString());

        // Columns come out in the requested order (name before id) under a header line, and the
        // filter keeps only rows 1 and 3.
        assertEquals("name\tid\nAnn\t1\nCy, Jr\t3\n",
                get("people/data?format=tsv-excel-header&columns=name,id&filter=" + q("city == 'Paris'")));
        // The separator ";" and header false shape the CSV, and HEAD_SEQUENTIAL with maxRecords 2
        // keeps the first two rows.
        assertEquals("1;Ann\n2;Bob\n", get("people/data?format=csv&columns=id,name&formatParams=" + q("{\"separator\":\";\",\"header\":false}")
                + "&sampling=" + q("{\"samplingMethod\":\"HEAD_SEQUENTIAL\",\"maxRecords\":2}")));
        // A random ratio of 1.0 keeps every row, so the count is a fixed 4.
        assertEquals(4, JsonParser.parseString(get("people/data?sampling=" + q("{\"samplingMethod\":\"RANDOM_FIXED_RATIO\",\"ratio\":1.0}"))).getAsJsonArray().size());
        // The POST form carries the same options in a JSON body; "id > 3" keeps only row 4.
        assertEquals("[[\"4\"]]", ok(call("POST", D + "people/data", adminKey(), "{\"format\":\"json\",\"columns\":[\"id\"],\"filterExpression\":\"id > 3\"}")).body());
    }

    @Test
    void aReadSessionTellsTheReadFinished() throws Exception {
        get("people/data?readSessionId=s1");
        // Finishing the session opened by the read above succeeds, while an id that never read is
        // refused with 400.
        ok(call("GET", D + "people/finish-streaming?readSessionId=s1", adminKey(), null));
        assertEquals(400, call("GET", D + "people/finish-streaming?readSessionId=never", adminKey(), null).status());
    }

    @Test
    void copiesIntoAPostgreSQLDatasetAndReadsItBack() throws Exception {
        DatasetsTestEnv.pgExec("DROP TABLE IF EXISTS \"dsdata_copy\"");
        ok(call("POST", D, adminKey(), "{\"projectKey\":\"DSDATA\",\"name\":\"copy\",\"type\":\"PostgreSQL\",\"params\":{\"connection\":\"ds-pg\",\"table\":\"dsdata_copy\"}}"));
        // syncSchema copies the source schema onto the target, and the answer is a future.
        JsonObject fr = ok(call("POST", D + "people/actions/copyTo", adminKey(), "{\"targetProjectKey\":\"DSDATA\",\"targetDatasetName\":\"copy\",\"syncSchema\":true}")).json();
        assertEquals(4, waitFuture(fr).getAsJsonObject("result").get("rows").getAsInt());
        // Rows ordered by id put id 2 at index 1, showing the values reached the table.
        assertEquals("2,Bob,Lyon", DatasetsTestEnv.pgRows("SELECT id, name, city FROM dsdata_copy ORDER BY id").get(1));
        assertEquals("[[\"Bob\"]]", get("copy/data?columns=name&filter=" + q("id == 2")));
        // After the schema sync the first column of the copy is typed int.
        assertEquals("int", ok(call("GET", D + "copy", adminKey(), null)).json().getAsJsonObject("schema").getAsJsonArray("columns").get(0).getAsJsonObject().get("type").getAsString());

        // With APPEND the second copy adds its 4 rows to the first 4, giving a count of 8.
        JsonObject again = ok(call("POST", D + "people/actions/copyTo", adminKey(), "{\"targetProjectKey\":\"DSDATA\",\"targetDatasetName\":\"copy\",\"writeMode\":\"APPEND\"}")).json();
        waitFuture(again);
        assertEquals("8", DatasetsTestEnv.pgRows("SELECT count(*) FROM dsdata_copy").get(0));
        // Clearing the data of a PostgreSQL dataset drops its table, as the next assertion checks.
        ok(call("DELETE", D + "copy/data", adminKey(), null));
        assertEquals(0, DatasetsTestEnv.pgRows("SELECT 1 FROM information_schema.tables WHERE table_name = 'dsdata_copy'").size());
    }

    @Test
    void listsReadsAndClearsPartitions() throws Exception {
        // Partitioned on one dimension, city, and each partition's rows are written into a
        // subfolder named after its value.
        ok(call("POST", D, adminKey(), "{\"projectKey\":\"DSDATA\",\"name\":\"bycity\",\"type\":\"Filesystem\",\"params\":{\"connection\":\"ds-files\",\"path\":\"/bycity\"},"
                + "\"schema\":" + DatasetsTestEnv.SCHEMA + ",\"partitioning\":{\"dimensions\":[{\"name\":\"city\"}]}}"));
        for (String city : new String[] {"Lyon", "Paris"}) {
            File f = new File(DatasetsTestEnv.filesRoot, "DSDATA/bycity/" + city + "/rows.csv");
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), "id,name,city\n1,x," + city + "\n");
        }
        // Two folders give two partitions, so the info counts one record in each, 2 in all.
        assertEquals("[\"Lyon\",\"Paris\"]", get("bycity/partitions"));
        assertEquals("[[\"Paris\"]]", get("bycity/data?columns=city&partitions=Paris"));
        assertTrue(get("bycity/info").contains("\"records\":2"));
        // Only the Lyon partition is cleared, so Paris and its one record remain.
        ok(call("DELETE", D + "bycity/data?partitions=Lyon", adminKey(), null));
        assertEquals("[\"Paris\"]", get("bycity/partitions"));
        assertTrue(get("bycity/info").contains("\"records\":1"), "clearing forgets the counted info");
    }

    @Test
    void uploadsFilesIntoAnUploadedFilesDataset() throws Exception {
        ok(call("POST", D + "managed", adminKey(), "{\"name\":\"uploads\",\"creationSettings\":{\"inlineDataset\":true}}"));
        // b.csv is uploaded before a.csv, yet the listing gives a.csv first.
        ok(BackendHarness.callMultipart(D + "uploads/uploaded/files", adminKey(), "b.csv", "k,v\nx,1\n".getBytes(StandardCharsets.UTF_8)));
        ok(BackendHarness.callMultipart(D + "uploads/uploaded/files", adminKey(), "a.csv", "k,v\ny,2\n".getBytes(StandardCharsets.UTF_8)));
        JsonArray files = JsonParser.parseString(get("uploads/uploaded/files")).getAsJsonArray();
        assertEquals("a.csv", files.get(0).getAsJsonObject().get("path").getAsString());
        // Both files have the header k,v, but it appears once, followed by a.csv's row and then
        // b.csv's row.
        assertEquals("k,v\ny,2\nx,1\n", get("uploads/data?format=csv"));
    }

    @Test
    void searchesAnElasticsearchDatasetThroughItsConnection() throws Exception {
        // The stub listens on a port chosen at start. Its first line of output is read, and the
        // second space-separated word of it is taken as the port.
        es = new ProcessBuilder("python3", new File("../stubs/elasticsearch_stub.py").getAbsolutePath(), "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        esURL = "http://localhost:" + new BufferedReader(new InputStreamReader(es.getInputStream(), StandardCharsets.UTF_8)).readLine().split(" ")[1];
        HttpClient http = HttpClient.newHttpClient();
        // Three documents carry a city, two of them Paris; document 4 below has none.
        String[][] docs = {{"1", "Ann", "Paris"}, {"2", "Bob", "Lyon"}, {"3", "Cy", "Paris"}};
        for (String[] d : docs) {
            http.send(HttpRequest.newBuilder(URI.create(esURL + "/dsdata_people/_doc/" + d[0])).PUT(HttpRequest.BodyPublishers.ofString(
                    "{\"id\":" + d[0] + ",\"name\":\"" + d[1] + "\",\"city\":\"" + d[2] + "\"}")).build(), HttpResponse.BodyHandlers.ofString());
        }
        http.send(HttpRequest.newBuilder(URI.create(esURL + "/dsdata_people/_doc/4")).PUT(HttpRequest.BodyPublishers.ofString("{\"id\":4,\"name\":\"Dee\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        // An admin connection ds-es is registered pointing at the stub, and the dataset then reads
        // its index through it.
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"ds-es\",\"type\":\"ElasticSearch\",\"params\":{\"url\":\"" + esURL + "\"}}"));
        ok(call("POST", D, adminKey(), "{\"projectKey\":\"DSDATA\",\"name\":\"indexed\",\"type\":\"ElasticSearch\",\"params\":{\"connection\":\"ds-es\",\"index\":\"dsdata_people\"},"
                + "\"partitioning\":{\"dimensions\":[{\"name\":\"city\"}]}}"));
        // size=1 with a descending sort on id returns one row, the highest Paris id, which is 3
        // (Cy), while total still counts both matches.
        JsonObject result = waitFuture(ok(call("GET", D + "indexed/search-data-elastic?queryString=" + q("city:paris") + "&size=1&sortColumns="
                + q("[{\"column\":\"id\",\"ascending\":false}]"), adminKey(), null)).json()).getAsJsonObject("result");
        assertEquals(2, result.get("total").getAsInt());
        assertEquals("Cy", result.getAsJsonArray("rows").get(0).getAsJsonObject().get("name").getAsString());
        // partitions=Lyon restricts the search to Bob's document alone.
        JsonObject lyon = waitFuture(ok(call("GET", D + "indexed/search-data-elastic?queryString=*&partitions=Lyon", adminKey(), null)).json()).getAsJsonObject("result");
        assertEquals(1, lyon.get("total").getAsInt());
        // a document without the partitioning field is in no partition
        assertEquals("[\"Paris\",\"Lyon\"]", ok(call("GET", D + "indexed/partitions", adminKey(), null)).body());
        // people is a Filesystem dataset, so the Elasticsearch search is refused.
        assertEquals(400, call("GET", D + "people/search-data-elastic?queryString=x", adminKey(), null).status());
    }

    @Test
    void rules() throws Exception {
        // 403: the reader reads the data but may not clear, upload or copy into it
        ok(call("GET", D + "people/data", DatasetsTestEnv.readerKey, null));
        assertEquals(403, call("DELETE", D + "people/data", DatasetsTestEnv.readerKey, null).status());
        assertEquals(403, BackendHarness.callMultipart(D + "people/uploaded/files", DatasetsTestEnv.readerKey, "x.csv", new byte[] {'a'}).status());
        assertEquals(403, call("POST", D + "people/actions/copyTo", DatasetsTestEnv.readerKey, "{\"targetProjectKey\":\"DSDATA\",\"targetDatasetName\":\"people\"}").status());
        // 400: unknown format, column or partition, bad filter or sampling, uploads to a files dataset
        assertEquals(400, call("GET", D + "people/data?format=xml", adminKey(), null).status());
        assertEquals(400, call("GET", D + "people/data?columns=nope", adminKey(), null).status());
        // "~" is not an accepted filter operator.
        assertEquals(400, call("GET", D + "people/data?filter=" + q("id ~ 3"), adminKey(), null).status());
        assertEquals(400, call("GET", D + "people/data?sampling=" + q("{\"samplingMethod\":\"ALL_OF_IT\"}"), adminKey(), null).status());
        // people has no partitioning, as the last assertion confirms, so naming a partition is
        // refused.
        assertEquals(400, call("GET", D + "people/data?partitions=x", adminKey(), null).status());
        assertEquals(400, BackendHarness.callMultipart(D + "people/uploaded/files", adminKey(), "x.csv", new byte[] {'a'}).status());
        // Listing uploaded files, like uploading, is refused on a Filesystem dataset.
        assertEquals(400, call("GET", D + "people/uploaded/files", adminKey(), null).status());
        // 404: no such dataset
        assertEquals(404, call("GET", D + "missing/data", adminKey(), null).status());
        assertEquals(404, call("GET", D + "missing/partitions", adminKey(), null).status());
        // A copy whose target dataset does not exist gives 404.
        assertEquals(404, call("POST", D + "people/actions/copyTo", adminKey(), "{\"targetProjectKey\":\"DSDATA\",\"targetDatasetName\":\"missing\"}").status());
        assertFalse(get("people/info").contains("\"partitioned\":true"));
    }
}
