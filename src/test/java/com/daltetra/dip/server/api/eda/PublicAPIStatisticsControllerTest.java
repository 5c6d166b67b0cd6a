/*
 * Exercises the statistics endpoints: compiling a card into a computation plan, CRUD on worksheets
 * bound to a dataset, and running cards or computations whose results arrive through futures.
 * start() builds project STATS, where stats-reader has READ_CONF and dataset "nums" is exposed to
 * STATS2, and project STATS2, where stats-outsider has READ_CONF only. Datasets "nums" and "other"
 * get the same six CSV rows, so each expected number is derived from them. Worksheets are files
 * under the project config, created per test through createWorksheet, and result() polls each run
 * until it finishes.
 */
package com.daltetra.dip.server.api.eda;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIStatisticsControllerTest {
    static final String D = "/publicapi/projects/STATS/datasets/";
    static final String W = D + "nums/statistics/worksheets/";
    /**
     * Univariate summary card on column x with two histogram bins, reused by several tests.
     */
    static final String SUMMARY = "{\"type\":\"univariate_summary\",\"column\":\"x\",\"nbBins\":2}";
    static String readerKey;
    static String outsiderKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        SerializedProject p = new SerializedProject();
        p.projectKey = "STATS";
        p.name = "STATS";
        // READ_CONF is enough for the reader to create nothing but read worksheets and run cards,
        // as the tests below show.
        p.permissions.add(BackendHarness.item("stats-reader", ProjectLevelPrivilegeType.READ_CONF));
        com.daltetra.dip.coremodel.ExposedObject shared = new com.daltetra.dip.coremodel.ExposedObject();
        shared.type = com.daltetra.dip.server.services.ITaggingService.TaggableType.DATASET;
        shared.localName = "nums";
        // A single exposure rule sends "nums", and only "nums", to STATS2; "other" stays private,
        // giving the 403 in worksheetsOnADatasetSharedFromAnotherProject.
        shared.rules.add(new com.daltetra.dip.coremodel.ExposedObject.Rule());
        shared.rules.get(0).targetProject = "STATS2";
        p.exposedObjects.objects.add(shared);
        BackendHarness.createProject(p);
        SerializedProject p2 = new SerializedProject();
        p2.projectKey = "STATS2";
        p2.name = "STATS2";
        p2.permissions.add(BackendHarness.item("stats-outsider", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p2);
        readerKey = BackendHarness.createUserWithKey("stats-reader");
        outsiderKey = BackendHarness.createUserWithKey("stats-outsider");
        for (String name : new String[] {"nums", "other"}) {
            // Each dataset is created as an inline managed dataset and then filled by uploading
            // the CSV.
            ok(call("POST", D + "managed", adminKey(), "{\"name\":\"" + name + "\",\"creationSettings\":{\"inlineDataset\":true}}"));
            // Column x holds 1 to 5 plus one empty cell, so x has 5 values and 1 missing; y is
            // exactly 2 times x on every row; g is empty once.
            ok(BackendHarness.callMultipart(D + name + "/uploaded/files", adminKey(), "rows.csv",
                    "x,y,g\n1,2,a\n2,4,b\n3,6,a\n4,8,b\n5,10,\n,12,c\n".getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * Fails with the body as message when the status is not 200, so server errors are visible.
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /**
     * The sampling text is inserted into the body verbatim and must be valid JSON.
     */
    static String createWorksheet(String name, String sampling) throws Exception {
        return ok(call("POST", W, adminKey(), "{\"name\":\"" + name + "\",\"dataSpec\":{\"sampling\":" + sampling + "}}")).json().get("id").getAsString();
    }

    /** The result of the future, polled through the futures API. */
    static JsonObject result(BackendHarness.Response started) throws Exception {
        JsonObject fr = ok(started).json();
        // Polls the futures API every 20 ms while the job is alive and has no result yet; a job
        // that dies without a result fails the next assertion.
        while (!fr.has("result") && fr.get("alive").getAsBoolean()) {
            Thread.sleep(20);
            fr = ok(call("GET", "/publicapi/futures/" + fr.get("jobId").getAsString(), adminKey(), null)).json();
        }
        assertTrue(fr.has("result"), fr.toString());
        return fr.getAsJsonObject("result");
    }

    @Test
    void compilesACardToItsComputationPlan() throws Exception {
        JsonObject plan = ok(call("POST", "/publicapi/statistics/cards/compile", readerKey, SUMMARY)).json();
        assertEquals("multi", plan.get("type").getAsString());
        JsonArray cs = plan.getAsJsonArray("computations");
        // A univariate summary compiles into a multi plan of descriptive stats, quantiles and
        // histogram, in that order.
        assertEquals("[\"descriptive_stats\",\"quantiles\",\"histogram\"]", new com.google.gson.Gson().toJson(
                cs.asList().stream().map(c -> c.getAsJsonObject().get("type").getAsString()).toList()));
        // The card's nbBins of 2 is carried into the histogram computation at index 2.
        assertEquals(2, cs.get(2).getAsJsonObject().get("nbBins").getAsInt());
    }

    @Test
    void createsListsGetsSavesAndDeletesWorksheets() throws Exception {
        String id = createWorksheet("crud", "{}");
        assertTrue(new java.io.File(System.getenv("DIP_HOME"), "config/projects/STATS/statistics/worksheets/" + id + ".json").isFile());
        JsonObject got = ok(call("GET", W + id, readerKey, null)).json();
        assertEquals("nums", got.getAsJsonObject("dataSpec").get("inputDatasetSmartName").getAsString());
        assertTrue(ok(call("GET", W, readerKey, null)).body().contains("\"" + id + "\""));
        // Worksheets are listed per dataset, so one made on "nums" does not appear under "other".
        assertFalse(ok(call("GET", D + "other/statistics/worksheets/", adminKey(), null)).body().contains("\"" + id + "\""));

        ok(call("PUT", W + id, adminKey(), "{\"name\":\"renamed\",\"dataSpec\":{}}"));
        assertEquals("renamed", ok(call("GET", W + id, adminKey(), null)).json().get("name").getAsString());
        ok(call("DELETE", W + id, adminKey(), null));
        assertEquals(404, call("GET", W + id, adminKey(), null).status());
    }

    @Test
    void runsACardOnTheWorksheetSample() throws Exception {
        String id = createWorksheet("card", "{}");
        JsonObject r = result(call("POST", W + id + "/actions/run-card", readerKey, SUMMARY));
        JsonObject stats = r.getAsJsonObject("stats");
        // The empty x cell is counted as missing, not as a value, leaving 5 values.
        assertEquals(5, stats.get("count").getAsInt());
        assertEquals(1, stats.get("nbMissing").getAsInt());
        assertEquals(3.0, stats.get("mean").getAsDouble(), 1e-9);
        // x = 1..5 has mean 3 and squared deviations 4+1+0+1+4 = 10; dividing by n-1 = 4 gives
        // 2.5, so stdDev is sqrt(2.5).
        assertEquals(Math.sqrt(2.5), stats.get("stdDev").getAsDouble(), 1e-9);
        assertEquals("[2.0,3.0,4.0]", new com.google.gson.Gson().toJson(r.getAsJsonArray("quantiles").asList().stream()
                .map(q -> q.getAsJsonObject().get("value").getAsDouble()).toList()));
        // Two bins over min 1 and max 5 give edges 1, 3, 5; values 1, 2, 3 fall in the first bin
        // and 4, 5 in the second, so 3 on the shared edge counts in the lower bin.
        assertEquals("[1.0,3.0,5.0]", r.getAsJsonObject("histogram").getAsJsonArray("edges").toString());
        assertEquals("[3,2]", r.getAsJsonObject("histogram").getAsJsonArray("counts").toString());

        JsonObject t = result(call("POST", W + id + "/actions/run-card", adminKey(), "{\"type\":\"ttest_1samp\",\"column\":\"x\",\"hypothesizedMean\":3}"));
        // The hypothesized mean equals the sample mean 3, so the statistic is 0 and the p-value 1.
        assertEquals(0.0, t.get("statistic").getAsDouble(), 1e-9);
        assertEquals(1.0, t.get("pvalue").getAsDouble(), 1e-9);
        JsonObject m = result(call("POST", W + id + "/actions/run-card", adminKey(), "{\"type\":\"correlation_matrix\",\"columns\":[\"x\",\"y\"]}"));
        // y is 2 times x wherever both are present, so every pair correlates at exactly 1.
        assertEquals("[[1.0,1.0],[1.0,1.0]]", m.getAsJsonArray("matrix").toString());
    }

    @Test
    void runsAComputationOnTheSampledRows() throws Exception {
        // HEAD_SEQUENTIAL with maxRecords 3 keeps only the first three rows: x 1, 2, 3 and y 2, 4,
        // 6.
        String id = createWorksheet("computation", "{\"samplingMethod\":\"HEAD_SEQUENTIAL\",\"maxRecords\":3}");
        JsonObject r = result(call("POST", W + id + "/actions/run-computation", readerKey,
                "{\"type\":\"multi\",\"computations\":[{\"type\":\"descriptive_stats\",\"column\":\"y\"},"
                        + "{\"type\":\"correlation\",\"xColumn\":\"x\",\"yColumn\":\"y\",\"method\":\"SPEARMAN\"}]}"));
        JsonArray rs = r.getAsJsonArray("results");
        assertEquals(3, rs.get(0).getAsJsonObject().get("count").getAsInt());
        // Over the sampled y values 2, 4, 6 the count is 3 and the sum 12.
        assertEquals(12.0, rs.get(0).getAsJsonObject().get("sum").getAsDouble(), 1e-9);
        // Ranks of x and y agree on all three sampled rows, so the Spearman coefficient is 1 with
        // n 3.
        assertEquals(1.0, rs.get(1).getAsJsonObject().get("coefficient").getAsDouble(), 1e-9);
        assertEquals(3, rs.get(1).getAsJsonObject().get("n").getAsInt());
    }

    @Test
    void worksOnADatasetSharedFromAnotherProject() throws Exception {
        // In STATS2 the shared dataset is addressed by its qualified name STATS.nums.
        String w2 = "/publicapi/projects/STATS2/datasets/STATS.nums/statistics/worksheets/";
        // No dataSpec is given, and the run below still reads the full dataset, with mean 3.
        String id = ok(call("POST", w2, outsiderKey, "{\"name\":\"foreign\"}")).json().get("id").getAsString();
        assertEquals(3.0, result(call("POST", w2 + id + "/actions/run-card", outsiderKey, SUMMARY)).getAsJsonObject("stats").get("mean").getAsDouble(), 1e-9);
        assertEquals(403, call("GET", "/publicapi/projects/STATS2/datasets/STATS.other/statistics/worksheets/", outsiderKey, null).status());
    }

    @Test
    void rulesOnCallersBodiesAndObjects() throws Exception {
        String id = createWorksheet("rules", "{}");
        // 403: no key, no right on the project
        assertEquals(403, call("POST", "/publicapi/statistics/cards/compile", null, SUMMARY).status());
        assertEquals(403, call("GET", W, outsiderKey, null).status());
        assertEquals(403, call("POST", W, outsiderKey, "{\"name\":\"x\"}").status());
        assertEquals(403, call("POST", W + id + "/actions/run-card", outsiderKey, SUMMARY).status());
        // 400: unknown card or computation type, a worksheet asked through another dataset
        assertEquals(400, call("POST", "/publicapi/statistics/cards/compile", adminKey(), "{\"type\":\"pie\"}").status());
        assertEquals(400, call("POST", W + id + "/actions/run-computation", adminKey(), "{\"type\":\"nope\"}").status());
        // A worksheet that exists but belongs to "nums" is refused with 400 when asked through
        // "other", not 404.
        assertEquals(400, call("GET", D + "other/statistics/worksheets/" + id, adminKey(), null).status());
        // 404: no such worksheet, dataset or project
        assertEquals(404, call("GET", W + "nowhere", adminKey(), null).status());
        assertEquals(404, call("POST", W + "nowhere/actions/run-card", adminKey(), SUMMARY).status());
        assertEquals(404, call("GET", D + "missing/statistics/worksheets/", adminKey(), null).status());
        assertEquals(404, call("GET", "/publicapi/projects/NOPE/datasets/nums/statistics/worksheets/", adminKey(), null).status());
        // A card on an unknown column fails in its future
        JsonObject fr = ok(call("POST", W + id + "/actions/run-card", adminKey(), "{\"type\":\"univariate_summary\",\"column\":\"zz\"}")).json();
        while (fr.get("alive").getAsBoolean()) fr = ok(call("GET", "/publicapi/futures/" + fr.get("jobId").getAsString(), adminKey(), null)).json();
        // An unknown column is not rejected when the run is started; the error message arrives in
        // the finished future.
        assertTrue(fr.getAsJsonObject("error").get("message").getAsString().contains("Unknown column 'zz'"), fr.toString());
    }
}
