/*
 * Tests the public REST API for model evaluation stores in project MES1, driving a started backend
 * over HTTP with an admin key for writes and a read-only user key for reads. Each test makes its
 * own store through createStore, so tests share only the project and the reader key set up once in
 * start. Evaluations are added as custom evaluations carrying an AUC metric, and sample then
 * writes a gzipped scored CSV straight into that evaluation's directory under DIP_HOME. This order
 * is required because the directory has to exist before the file is written. Long-running drift
 * jobs come back as futures, and waitFuture polls them until they hold a result.
 */
package com.daltetra.dip.server.api.modelevaluation;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIModelEvaluationStoresControllerTest {
    /**
     * Ends in a slash, so store ids are appended directly and query strings start with "?" right
     * after it.
     */
    static final String BASE = "/publicapi/projects/MES1/modelevaluationstores/";
    /**
     * Key of mes-reader, which holds only READ_CONF on MES1. It is used for every read, and in the
     * last test it shows that writes are refused.
     */
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        // The harness must be running before any user, project or HTTP call is made.
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("mes-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = "MES1";
        p.owner = "admin";
        p.permissions.add(BackendHarness.item("mes-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
    }

    /**
     * Asserts status 200, with the body as the failure message, and hands the response back so
     * that a call, the check and JSON access can be chained in one expression.
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /**
     * A null flavor sends no query string, which makes a store of the default flavor; the first
     * test reads that default back as TABULAR. The name is spliced into a JSON literal as it is,
     * so it must not contain a double quote.
     */
    static String createStore(String name, String flavor) throws Exception {
        return ok(call("POST", BASE + (flavor == null ? "" : "?flavor=" + flavor), adminKey(), "{\"name\":\"" + name + "\"}")).json().get("id").getAsString();
    }

    /** The scored sample that an evaluation recipe would write: "x" numbers from start, "color" mostly of one value. */
    static byte[] sample(String mesId, String evaluationId, int start, String color) throws Exception {
        // Writes 60 rows with x running from start to start + 59. Rows where i % 6 == 0 (0, 6,
        // ..., 54) get "green", which is 10 rows, and the other 50 rows get the given color.
        StringBuilder sb = new StringBuilder("x,color\n");
        for (int i = 0; i < 60; i++) sb.append(start + i).append(',').append(i % 6 == 0 ? "green" : color).append('\n');
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The GZIP stream is closed before toByteArray is read, so the gzip trailer is already in
        // the bytes; reading inside the try would give a truncated archive.
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Files.write does not create parent directories, so the evaluation must already exist;
        // this is why every test calls customEvaluation before sample.
        File f = new File(System.getenv("DIP_HOME"), "model_evaluation_stores/MES1/" + mesId + "/" + evaluationId + "/sample_scored.csv.gz");
        Files.write(f.toPath(), bytes.toByteArray());
        // The exact bytes written are returned so that the download check can compare them byte
        // for byte.
        return bytes.toByteArray();
    }

    /**
     * Posts a binary-classification evaluation with one "auc" metric and a "period" label equal to
     * its id. Later reads find that value under model_perf:AUC.
     */
    static void customEvaluation(String mesId, String evaluationId, double auc) throws Exception {
        ok(call("POST", BASE + mesId + "/evaluations", adminKey(), "{\"evaluationId\":\"" + evaluationId + "\",\"name\":\"Eval " + evaluationId
                + "\",\"predictionType\":\"BINARY_CLASSIFICATION\",\"metrics\":[{\"metricCode\":\"auc\",\"value\":" + auc
                + "}],\"labels\":[{\"key\":\"period\",\"value\":\"" + evaluationId + "\"}]}"));
    }

    static JsonObject waitFuture(JsonObject fr) throws Exception {
        // Polls at most 100 times with a 100 ms sleep, about 10 seconds in all. If the job still
        // has no result, the result member of the last response is returned even though it may be
        // absent.
        for (int i = 0; i < 100 && !fr.get("hasResult").getAsBoolean(); i++) {
            Thread.sleep(100);
            fr = ok(call("GET", "/publicapi/futures/" + fr.get("jobId").getAsString(), adminKey(), null)).json();
        }
        return fr.getAsJsonObject("result");
    }

    /**
     * Scans the computed entries in order and returns the value of the first whose metric.id
     * matches. It returns null when none matches, so the caller's assertEquals fails instead of
     * throwing.
     */
    static String metricValue(JsonArray computed, String metricId) {
        for (JsonElement e : computed) {
            if (e.getAsJsonObject().getAsJsonObject("metric").get("id").getAsString().equals(metricId)) return e.getAsJsonObject().get("value").getAsString();
        }
        return null;
    }

    @Test
    void storesAreMadeReadUpdatedAndDeletedByFlavour() throws Exception {
        String tabular = createStore("Tabular", null);
        String llm = createStore("Prompts", "LLM");
        String agent = createStore("Agents", "AGENT");
        // An unfiltered listing shows TABULAR and LLM stores but hides AGENT ones, which appear
        // only when flavor=AGENT is asked for.
        String listed = ok(call("GET", BASE, readerKey, null)).body();
        assertTrue(listed.contains(tabular) && listed.contains(llm) && !listed.contains(agent), listed);
        assertTrue(ok(call("GET", BASE + "?flavor=AGENT", adminKey(), null)).body().contains(agent));

        // The update asks for mesFlavor LLM, but the read below still shows TABULAR: the name
        // changes and the flavor does not.
        ok(call("PUT", BASE + tabular, adminKey(), "{\"projectKey\":\"MES1\",\"id\":\"" + tabular + "\",\"name\":\"Renamed\",\"mesFlavor\":\"LLM\"}"));
        // Read through the "evaluationstores" path, which shows that the same store is reachable
        // there too.
        JsonObject read = ok(call("GET", "/publicapi/projects/MES1/evaluationstores/" + tabular, readerKey, null)).json();
        assertEquals("Renamed", read.get("name").getAsString());
        assertEquals("TABULAR", read.get("mesFlavor").getAsString());

        ok(call("DELETE", BASE + tabular, adminKey(), null));
        assertEquals(404, call("GET", BASE + tabular, adminKey(), null).status());
    }

    @Test
    void evaluationsAreMeasuredCheckedComparedAndDownloaded() throws Exception {
        // ev1 has AUC 0.8 and a sample with x from 0 to 59, mostly red. ev2 has AUC 0.6 and x from
        // 1000 to 1059, mostly blue. Their x ranges do not overlap, which the drift checks below
        // rely on.
        String mes = createStore("Monitoring", null);
        customEvaluation(mes, "ev1", 0.8);
        byte[] gz = sample(mes, "ev1", 0, "red");
        customEvaluation(mes, "ev2", 0.6);
        sample(mes, "ev2", 1000, "blue");
        assertEquals(2, JsonParser.parseString(ok(call("GET", BASE + mes + "/evaluations/", readerKey, null)).body()).getAsJsonArray().size());
        // The id comes back as a JSON string, so its quotes are stripped before comparing.
        assertEquals("ev2", ok(call("GET", BASE + mes + "/latestEvaluationId", readerKey, null)).body().replace("\"", ""));
        assertTrue(ok(call("GET", BASE + mes + "/evaluations/ev1", readerKey, null)).json().get("hasSample").getAsBoolean());

        // The custom evaluation's metrics are stored at once; the sample's are computed.
        JsonObject computed = ok(call("POST", BASE + mes + "/actions/computeMetrics?evaluationId=ev1", adminKey(), null)).json().getAsJsonObject("result");
        // 60 matches the row count that sample writes.
        assertEquals("60", metricValue(computed.getAsJsonArray("computed"), "records:COUNT_RECORDS"));
        JsonObject fromIds = ok(call("POST", BASE + mes + "/actions/computeMetricsFromIds", adminKey(), "{\"metricIds\":[\"basic:COUNT_COLUMNS\"]}")).json();
        // 2 is the column count of the sample, x and color.
        assertEquals("2", metricValue(fromIds.getAsJsonObject("result").getAsJsonArray("computed"), "basic:COUNT_COLUMNS"));
        String metrics = ok(call("GET", BASE + mes + "/evaluations/ev1/metrics", readerKey, null)).body();
        // Only ev1's AUC (0.8) is listed, not ev2's 0.6.
        assertTrue(metrics.contains("model_perf:AUC") && metrics.contains("0.8") && !metrics.contains("0.6"), metrics);
        JsonArray history = ok(call("GET", BASE + mes + "/metrics/history?metricLookup=model_perf:AUC", readerKey, null)).json().getAsJsonArray("values");
        // Stored when each evaluation was made, then computed again on ev1.
        assertEquals("[ev1, ev2, ev1]", history.asList().stream().map(e -> e.getAsJsonObject().get("partition").getAsString()).toList().toString());

        // Checks: the store's own, some of them by label, or a set given in full.
        ok(call("PUT", BASE + mes, adminKey(), "{\"projectKey\":\"MES1\",\"id\":\"" + mes + "\",\"name\":\"Monitoring\",\"metricsChecks\":{\"checks\":["
                + "{\"type\":\"MetricValueInRangeRule\",\"meta\":{\"label\":\"auc\"},\"params\":{\"metricId\":\"model_perf:AUC\",\"minimum\":0.7}},"
                + "{\"type\":\"MetricValueInRangeRule\",\"meta\":{\"label\":\"rows\"},\"params\":{\"metricId\":\"records:COUNT_RECORDS\",\"softMaximum\":50}}]}}"));
        // With ev1, AUC 0.8 meets the 0.7 minimum, while 60 records exceed the soft maximum of 50.
        // The overall outcome is therefore WARNING, with one result per check.
        JsonObject own = ok(call("POST", BASE + mes + "/actions/runChecks?evaluationId=ev1", adminKey(), null)).json().getAsJsonObject("result");
        assertEquals("WARNING", own.get("outcome").getAsString());
        assertEquals(2, own.getAsJsonArray("results").size());
        // A JSON array body selects the store's checks by label. Only "auc" runs here, and with no
        // evaluationId given it ends in ERROR although the same check passed on ev1.
        JsonObject byLabel = ok(call("POST", BASE + mes + "/actions/runChecks", adminKey(), "[\"auc\"]")).json().getAsJsonObject("result");
        assertEquals("ERROR", byLabel.get("outcome").getAsString());
        assertEquals(1, byLabel.getAsJsonArray("results").size());
        // A JSON object body replaces the store's checks with the given set. Here the metric is
        // named just "AUC", and a 0.5 minimum gives OK.
        JsonObject set = ok(call("POST", BASE + mes + "/actions/runChecks", adminKey(), "{\"checks\":[{\"type\":\"MetricValueInRangeRule\","
                + "\"meta\":{\"label\":\"other\"},\"params\":{\"metricId\":\"AUC\",\"minimum\":0.5}}]}")).json().getAsJsonObject("result");
        assertEquals("OK", set.get("outcome").getAsString());
        // Unknown labels cause a 400. The duplicated "nope" appears once in the message, and the
        // closing quote in the expected text shows that nothing follows it.
        BackendHarness.Response missing = call("POST", BASE + mes + "/actions/runChecks", adminKey(), "[\"auc\",\"nope\",\"nope\"]");
        assertEquals(400, missing.status());
        assertTrue(missing.body().contains("The following check labels were not found: nope\""), missing.body());

        // Drift of ev2 from its reference, the evaluation before it.
        JsonObject drift = waitFuture(ok(call("POST", BASE + mes + "/evaluations/ev2/computeDrift", adminKey(), "{}")).json());
        // The reference is the evaluation made just before ev2, named as
        // ME-<project>-<store>-<evaluation>.
        assertEquals("ME-MES1-" + mes + "-ev1", drift.get("referenceId").getAsString());
        // The x values of ev1 (0 to 59) and ev2 (1000 to 1059) do not overlap, and the drift score
        // comes out at its full 1.0.
        assertEquals(1.0, drift.get("driftScore").getAsDouble());
        // The numeric column x is tested with Kolmogorov-Smirnov, while the text column color in
        // the next assertion uses chi-square.
        assertEquals("KOLMOGOROV_SMIRNOV", drift.getAsJsonArray("columns").get(0).getAsJsonObject().get("test").getAsString());
        assertEquals("CHI_SQUARE", drift.getAsJsonArray("columns").get(1).getAsJsonObject().get("test").getAsString());
        // Comparing ev1 with itself on column x alone must not report drift.
        JsonObject same = waitFuture(ok(call("POST", BASE + mes + "/evaluations/ev1/computeDataDrift", adminKey(),
                "{\"referenceId\":\"ME-MES1-" + mes + "-ev1\",\"dataDriftParams\":{\"columns\":[\"x\"]}}")).json());
        assertFalse(same.get("drifted").getAsBoolean());

        // The download must return the very gzip bytes that sample wrote.
        assertArrayEquals(gz, BackendHarness.download(BASE + mes + "/evaluations/ev1/sample", readerKey));
        // The first column, x, is typed double in the schema even though the CSV carries no types.
        assertEquals("double", ok(call("GET", BASE + mes + "/evaluations/ev1/schema", readerKey, null)).json().getAsJsonArray("columns").get(0).getAsJsonObject().get("type").getAsString());
        // The user-meta update is read back below under evaluation.userMeta.
        ok(call("PUT", BASE + mes + "/evaluations/ev1/user-meta", adminKey(), "{\"name\":\"Baseline\",\"labels\":[\"ref\"]}"));
        assertEquals("Baseline", ok(call("GET", BASE + mes + "/evaluations/ev1", readerKey, null)).json().getAsJsonObject("evaluation").getAsJsonObject("userMeta").get("name").getAsString());
        // For this binary-classification evaluation, the per-timeseries metrics request is refused
        // with 400.
        assertEquals(400, call("GET", BASE + mes + "/evaluations/ev1/per-timeseries-metrics", readerKey, null).status());
        // The ids to delete go in the body as a JSON array; ev1 is gone afterwards.
        ok(call("DELETE", BASE + mes + "/evaluations/", adminKey(), "[\"ev1\"]"));
        assertEquals(404, call("GET", BASE + mes + "/evaluations/ev1", readerKey, null).status());
    }

    @Test
    void anEvaluationsMetricsHeadlineItsOwnValue() throws Exception {
        String mes = createStore("Weekly", null);
        customEvaluation(mes, "week1", 0.97);
        customEvaluation(mes, "week2", 0.81);
        // The first metric of week1 carries week1's own partition and value (0.97), not those of
        // the later week2 (0.81).
        JsonObject auc = ok(call("GET", BASE + mes + "/evaluations/week1/metrics", readerKey, null)).json().getAsJsonArray("metrics").get(0).getAsJsonObject();
        assertEquals("week1", auc.get("partition").getAsString());
        assertEquals("0.97", auc.get("value").getAsString());
    }

    @Test
    void readersCannotWriteAndUnknownStoresAreNotFound() throws Exception {
        String mes = createStore("Guarded", null);
        // A READ_CONF user gets 403 for store creation, evaluation creation and store deletion
        // alike.
        assertEquals(403, call("POST", BASE, readerKey, "{\"name\":\"x\"}").status());
        assertEquals(403, call("POST", BASE + mes + "/evaluations", readerKey, "{\"evaluationId\":\"e1\"}").status());
        assertEquals(403, call("DELETE", BASE + mes, readerKey, null).status());
        // An unknown store id gives 404 both for the store itself and for its evaluations.
        assertEquals(404, call("GET", BASE + "nosuch", readerKey, null).status());
        assertEquals(404, call("GET", BASE + "nosuch/evaluations/", readerKey, null).status());
        // A store with no evaluations has no last metrics, which gives 404.
        assertEquals(404, call("GET", BASE + mes + "/metrics/last", readerKey, null).status());
    }
}
