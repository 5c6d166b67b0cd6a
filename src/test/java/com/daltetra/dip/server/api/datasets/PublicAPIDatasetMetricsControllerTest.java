/*
 * Tests the metrics and data-quality endpoints on project DSMET. Setup creates three inline
 * managed datasets with the same uploaded CSV, plus a filesystem dataset, bycity, partitioned by
 * city, whose files are written straight into the connection's folder. Computations answer with a
 * future: waitFuture blocks on FutureService while the job is alive and unwraps the result. Each
 * test uses its own dataset (people, rated, errs), so the rules and history of one test never
 * reach another; errs never has rules or computations, which is what produces the not-found cases.
 */
package com.daltetra.dip.server.api.datasets;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.server.api.datasets.DatasetsTestEnv.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.server.SpringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIDatasetMetricsControllerTest {
    /**
     * Base path of the datasets of project DSMET.
     */
    static final String D = "/publicapi/projects/DSMET/datasets/";

    @BeforeAll
    static void start() throws Exception {
        DatasetsTestEnv.start();
        DatasetsTestEnv.project("DSMET");
        for (String name : new String[] {"people", "rated", "errs"}) {
            ok(call("POST", D + "managed", adminKey(), "{\"name\":\"" + name + "\",\"creationSettings\":{\"inlineDataset\":true}}"));
            // Every dataset gets the same three rows: ages 30, 40 and 50, with an empty name on
            // row 3, which the rules later flag.
            upload(name, "a.csv", "id,name,age\n1,Ann,30\n2,Bob,40\n3,,50\n");
        }
        ok(call("POST", D, adminKey(), "{\"projectKey\":\"DSMET\",\"name\":\"bycity\",\"type\":\"Filesystem\",\"params\":{\"connection\":\"ds-files\","
                + "\"path\":\"/bycity\"},\"partitioning\":{\"dimensions\":[{\"name\":\"city\"}]},\"schema\":{\"columns\":[{\"name\":\"id\",\"type\":\"int\"}]}}"));
        for (String[] p : new String[][] {{"Paris", "id\n1\n2\n"}, {"Lyon", "id\n3\n"}}) {
            // The folder name becomes the partition value, so Paris holds two rows and Lyon holds
            // one.
            File f = new File(DatasetsTestEnv.filesRoot, "DSMET/bycity/" + p[0] + "/part.csv");
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), p[1]);
        }
    }

    static void upload(String dataset, String file, String content) throws Exception {
        ok(BackendHarness.callMultipart(D + dataset + "/uploaded/files", adminKey(), file, content.getBytes(StandardCharsets.UTF_8)));
    }

    static JsonObject waitFuture(JsonObject future) throws Exception {
        // A live future is waited on until its final response, which is serialized back to JSON; a
        // future that is no longer alive already carries its outcome.
        JsonObject done = JsonParser.parseString(com.daltetra.dip.utils.JSON.json(future.get("alive").getAsBoolean()
                ? SpringUtils.getBean(FutureService.class).waitForFinalResponse(future.get("jobId").getAsString()) : future)).getAsJsonObject();
        // A finished future without a result fails the test, with the whole response as the
        // message.
        assertTrue(done.has("result"), done.toString());
        return done.getAsJsonObject("result");
    }

    /**
     * Returns the value of the metric with that id, or null when no such metric was returned.
     */
    static String value(JsonArray metrics, String id) {
        for (var e : metrics) {
            JsonObject m = e.getAsJsonObject();
            if (m.getAsJsonObject("metric").get("id").getAsString().equals(id)) return m.get("value").getAsString();
        }
        return null;
    }

    /**
     * Against ages 30, 40 and 50: a count of 3 lies within 1 to 10, so OK; a maximum of 50 exceeds
     * 45, so ERROR; an average of 40 passes the soft maximum 35, so WARNING; the empty name gives
     * ERROR; rule off is disabled and never runs.
     */
    static final String RULES = "[{\"id\":\"count\",\"type\":\"RecordCountInRangeRule\",\"params\":{\"minimum\":1,\"maximum\":10}},"
            + "{\"id\":\"maxage\",\"type\":\"ColumnMaxInRangeRule\",\"params\":{\"column\":\"age\",\"maximum\":45}},"
            + "{\"id\":\"avgage\",\"type\":\"ColumnAvgInRangeRule\",\"params\":{\"column\":\"age\",\"softMaximum\":35}},"
            + "{\"id\":\"names\",\"type\":\"ColumnNotEmptyRule\",\"params\":{\"column\":\"name\"}},"
            + "{\"id\":\"off\",\"enabled\":false,\"type\":\"RecordCountInRangeRule\",\"params\":{\"maximum\":0}}]";

    static void addRules(String dataset) throws Exception {
        // Each rule is posted on its own and keeps its id, so its results can be read back under
        // count, maxage and the other ids.
        for (var r : JsonParser.parseString(RULES).getAsJsonArray()) ok(call("POST", D + dataset + "/data-quality/rules", adminKey(), r.toString()));
    }

    @Test
    void lastValuesAndHistoryOfComputedMetrics() throws Exception {
        waitFuture(ok(call("POST", D + "people/actions/computeMetrics", adminKey(), null)).json());
        // The second file brings the dataset to 4 rows, so the two runs record 3 and then 4.
        upload("people", "b.csv", "id,name,age\n4,Dan,20\n");
        waitFuture(ok(call("POST", D + "people/actions/computeMetrics", adminKey(), null)).json());
        JsonArray last = ok(call("GET", D + "people/metrics/last/NP", adminKey(), null)).json().getAsJsonArray("metrics");
        assertEquals("4", value(last, "records:COUNT_RECORDS"));
        assertEquals("3", value(last, "basic:COUNT_COLUMNS"));
        // The metric is looked up by a lowercase name, and the values come back in run order.
        JsonArray history = ok(call("GET", D + "people/metrics/history/NP?metricLookup=count_records", adminKey(), null)).json().getAsJsonArray("values");
        // Each value is wrapped in quotes and the spaces that List.toString adds are removed, so
        // the two runs read ["3","4"].
        assertEquals("[\"3\",\"4\"]", history.asList().stream().map(v -> "\"" + v.getAsJsonObject().get("value").getAsString() + "\"").toList().toString().replace(" ", ""));

        // Only partition Paris is computed, and it is read back under that partition instead of
        // NP.
        waitFuture(ok(call("POST", D + "bycity/actions/computeMetrics?partition=Paris", adminKey(), null)).json());
        assertEquals("2", value(ok(call("GET", D + "bycity/metrics/last/Paris", adminKey(), null)).json().getAsJsonArray("metrics"), "records:COUNT_RECORDS"));
    }

    @Test
    void rulesAreCreatedUpdatedAndDeleted() throws Exception {
        // Without an id in the body, the server assigns one and returns it.
        String id = ok(call("POST", D + "people/data-quality/rules", adminKey(), "{\"type\":\"RecordCountInRangeRule\",\"params\":{\"minimum\":1}}"))
                .json().get("id").getAsString();
        // Posting a rule under an existing id is rejected with 400.
        assertEquals(400, call("POST", D + "people/data-quality/rules", adminKey(), "{\"id\":\"" + id + "\",\"type\":\"RecordCountInRangeRule\"}").status());
        // The PUT replaces the rule, raising its minimum from 1 to 2.
        ok(call("PUT", D + "people/data-quality/rules/" + id, adminKey(), "{\"type\":\"RecordCountInRangeRule\",\"params\":{\"minimum\":2}}"));
        JsonArray rules = ok(call("GET", D + "people/data-quality/rules", adminKey(), null)).json().getAsJsonArray("checks");
        assertEquals(1, rules.size());
        assertEquals(2, rules.get(0).getAsJsonObject().getAsJsonObject("params").get("minimum").getAsInt());
        ok(call("DELETE", D + "people/data-quality/rules/" + id, adminKey(), null));
        assertEquals(0, ok(call("GET", D + "people/data-quality/rules", adminKey(), null)).json().getAsJsonArray("checks").size());
    }

    @Test
    void computedRulesGiveStatusesResultsAndHistory() throws Exception {
        addRules("rated");
        JsonObject report = waitFuture(ok(call("POST", D + "rated/data-quality/actions/compute-rules", adminKey(), null)).json());
        // The overall outcome takes the worst outcome of the rules, here ERROR.
        assertEquals("ERROR", report.get("outcome").getAsString());
        assertEquals(4, report.getAsJsonArray("results").size(), "the disabled rule does not run");

        // The status body is a bare JSON string, and the partition statuses are keyed by NP for a
        // dataset with no partitions.
        assertEquals("\"ERROR\"", ok(call("GET", D + "rated/data-quality/status", adminKey(), null)).body());
        assertEquals("{\"NP\":\"ERROR\"}", ok(call("POST", D + "rated/data-quality/get-partitions-status", adminKey(), null)).body());
        assertEquals("{\"NP\":\"ERROR\"}", ok(call("GET", D + "rated/data-quality/status-by-partition", adminKey(), null)).body());
        JsonArray last = JsonParser.parseString(ok(call("GET", D + "rated/data-quality/last-rules-result", adminKey(), null)).body()).getAsJsonArray();
        assertEquals("count:OK maxage:ERROR avgage:WARNING names:ERROR", String.join(" ", last.asList().stream()
                .map(e -> e.getAsJsonObject().get("id").getAsString() + ":" + e.getAsJsonObject().get("outcome").getAsString()).toList()));
        JsonArray history = JsonParser.parseString(ok(call("GET", D + "rated/data-quality/rules-history?ruleIds=maxage", adminKey(), null)).body()).getAsJsonArray();
        assertEquals(1, history.size());
        // The failure message of maxage mentions the observed maximum, 50.
        assertTrue(history.get(0).getAsJsonObject().get("message").getAsString().contains("50"));
        // The project-wide report counts at least this run's errors for DSMET.
        assertTrue(ok(call("GET", "/publicapi/data-quality/status", adminKey(), null)).json().getAsJsonObject("DSMET").get("errorCount").getAsInt() >= 1,
                "the project's data-quality report shows the run");

        // Deleting the NP history also empties the last results.
        ok(call("DELETE", D + "rated/data-quality/history/NP", adminKey(), null));
        assertEquals("[]", ok(call("GET", D + "rated/data-quality/last-rules-result", adminKey(), null)).body());
    }

    @Test
    void rightsPartitionsAndMissingThingsAreChecked() throws Exception {
        String reader = DatasetsTestEnv.readerKey;
        // The reader may list the rules but may neither create them nor compute them, and a call
        // with no key is refused.
        ok(call("GET", D + "errs/data-quality/rules", reader, null));
        assertEquals(403, call("POST", D + "errs/data-quality/rules", reader, "{\"type\":\"RecordCountInRangeRule\"}").status());
        assertEquals(403, call("POST", D + "errs/data-quality/actions/compute-rules", reader, null).status());
        assertEquals(403, call("GET", D + "errs/metrics/last/NP", null, null).status());

        // A partition value on the non-partitioned errs gives 400, and get-partitions-status on
        // bycity answers 400 as well.
        assertEquals(400, call("POST", D + "errs/data-quality/actions/compute-rules?partition=x", adminKey(), null).status());
        assertEquals(400, call("POST", D + "bycity/data-quality/get-partitions-status", adminKey(), null).status());
        assertEquals(400, call("GET", D + "errs/metrics/last/x", adminKey(), null).status());

        // errs has never been computed, so its status is 404, as are an unknown rule id, an
        // unknown metric and an unknown dataset.
        assertEquals(404, call("GET", D + "errs/data-quality/status", adminKey(), null).status());
        assertEquals(404, call("PUT", D + "errs/data-quality/rules/nope", adminKey(), "{\"type\":\"RecordCountInRangeRule\"}").status());
        assertEquals(404, call("GET", D + "errs/metrics/history/NP?metricLookup=nope", adminKey(), null).status());
        assertEquals(404, call("GET", D + "nope/data-quality/rules", adminKey(), null).status());
    }
}
