/*
 * Tests saved-model routes against a project containing a managed dataset, a lab-trained linear
 * regression deployed to the flow, and a local HTTP stub that plays a remote prediction endpoint.
 * Setup order matters: the ML kernel command and the smenv code environment come first, then the
 * CSV is uploaded and its schema set before the lab task reads it. The deployed model id and its
 * first version id are kept in static fields that several tests reuse. Helpers fail any non-200
 * answer with its body, poll futures and jobs until they end, and build MLflow zips for import.
 * The stub server is stopped after all tests.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

class PublicAPISavedModelsControllerTest {
    static final String P = "/publicapi/projects/SMODELS/";
    static final String S = P + "savedmodels/";
    /**
     * MLmodel content placed in every imported zip: two flavors and a signature with one double
     * input named x, which the metadata test reads back.
     */
    static final String MLMODEL = "flavors:\n  python_function:\n    loader_module: mlflow.sklearn\n  sklearn:\n    sklearn_version: 1.5.0\n"
            + "model_uuid: abc123\nsignature:\n  inputs: '[{\"name\": \"x\", \"type\": \"double\"}]'\n  outputs: '[{\"type\": \"double\"}]'\n";
    static String readerKey;
    /**
     * Saved model id from the lab deployment and the id of its first version. Both are set once in
     * setup and shared by the tests.
     */
    static String labSm;
    static String labVersion;
    /**
     * Stub for the proxy model test, bound to a system-chosen port and stopped in stop().
     */
    static HttpServer endpoint;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("sm-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = "SMODELS";
        p.name = "SMODELS";
        p.permissions.add(BackendHarness.item("sm-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        // The kernel command is written through the settings DAO inside a write transaction and
        // committed. It points at a Python stub script resolved against the working directory.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            GeneralSettingsDAO dao = SpringUtils.getBean(GeneralSettingsDAO.class);
            GeneralSettingsDAO.GeneralSettings gs = dao.read();
            gs.mlKernelCommand = "python3 " + new File("../stubs/ml_kernel.py").getAbsolutePath();
            dao.save(gs);
            t.commit("ML kernel");
        }
        // Creates the smenv Python code environment without core or Jupyter packages; later
        // imports name it through codeEnvName.
        ok(call("POST", "/publicapi/admin/code-envs/python/smenv", adminKey(), "{\"installCorePackages\":false,\"installJupyterSupport\":false}"));
        // y = 2x + 1 (+3 for city a)
        StringBuilder csv = new StringBuilder("x,city,y\n");
        // Thirty rows: x = i, city is a for even i and b for odd i, and y = 2i + 1, plus 3 for
        // city a. For example, i = 0 gives 0,a,4 and i = 1 gives 1,b,3.
        for (int i = 0; i < 30; i++) {
            String city = new String[] {"a", "b"}[i % 2];
            csv.append(i).append(',').append(city).append(',').append(2 * i + 1 + (city.equals("a") ? 3 : 0)).append('\n');
        }
        ok(call("POST", P + "datasets/managed", adminKey(), "{\"name\":\"rows\",\"creationSettings\":{\"inlineDataset\":true}}"));
        ok(BackendHarness.callMultipart(P + "datasets/rows/uploaded/files", adminKey(), "rows.csv", csv.toString().getBytes(StandardCharsets.UTF_8)));
        // Types x and y as double and city as string, so training and evaluation treat x and y as
        // numbers.
        ok(call("PUT", P + "datasets/rows/schema", adminKey(), "{\"columns\":[{\"name\":\"x\",\"type\":\"double\"},{\"name\":\"city\",\"type\":\"string\"},"
                + "{\"name\":\"y\",\"type\":\"double\"}]}"));
        // A linear regression trained in the lab and deployed to the flow
        String lab = P + "models/lab/";
        JsonObject task = json("POST", lab, "{\"inputDataset\":\"rows\",\"taskType\":\"PREDICTION\",\"backendType\":\"PY_MEMORY\",\"guessPolicy\":\"DEFAULT\",\"targetVariable\":\"y\"}");
        // The lab task's route is built from the returned analysisId and mlTaskId; train, status
        // and model actions all go through it.
        String t = lab + task.get("analysisId").getAsString() + "/" + task.get("mlTaskId").getAsString() + "/";
        json("POST", t + "train", null);
        JsonObject status;
        // Sleeps 100 ms before each status read and stops once training reports false.
        do {
            Thread.sleep(100);
            status = json("GET", t + "status", null);
        } while (status.get("training").getAsBoolean());
        String model = null;
        // Keeps the id of a model whose algorithm is LINEAR_REGRESSION; if several match, the last
        // one wins.
        for (JsonElement e : status.getAsJsonArray("fullModelIds")) {
            if (e.getAsJsonObject().get("algorithm").getAsString().equals("LINEAR_REGRESSION")) model = e.getAsJsonObject().get("id").getAsString();
        }
        labSm = json("POST", t + "models/" + model + "/actions/deployToFlow", "{\"trainDatasetRef\":\"rows\",\"modelName\":\"Price\"}")
                .get("savedModelId").getAsString();
        // The versions listing is a JSON array, and the first entry's id becomes the version under
        // test.
        labVersion = JSON.parse(ok(call("GET", S + labSm + "/versions", adminKey(), null)).body(), JsonArray.class)
                .get(0).getAsJsonObject().get("id").getAsString();
        // A proxy model's endpoint: predicts 2x + 1
        endpoint = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        endpoint.createContext("/endpoints/", ex -> {
            JsonArray preds = new JsonArray();
            // Each element of the request's instances array yields one prediction 2x + 1, ignoring
            // city; x = 4 gives 9.
            for (JsonElement e : JSON.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class).getAsJsonArray("instances")) {
                preds.add(2 * e.getAsJsonObject().get("x").getAsDouble() + 1);
            }
            JsonObject o = new JsonObject();
            o.add("predictions", preds);
            byte[] b = JSON.json(o).getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as the content length before the body is written, and
            // close ends the exchange.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        endpoint.start();
    }

    @AfterAll
    static void stop() {
        endpoint.stop(0);
    }

    /**
     * Fails with the response body as the message unless the status is 200, and returns the
     * response so calls can be chained.
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /**
     * Sends as the admin and parses the 200 answer as a JSON object.
     */
    static JsonObject json(String method, String path, String body) throws Exception {
        return ok(call(method, path, adminKey(), body)).json();
    }

    /**
     * Builds an in-memory zip holding model/MLmodel and a three-byte model/model.pkl. Closing the
     * stream at the end of try-with-resources finishes the archive before its bytes are taken.
     */
    static byte[] mlflowZip() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.putNextEntry(new ZipEntry("model/MLmodel"));
            zos.write(MLMODEL.getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("model/model.pkl"));
            zos.write(new byte[] {1, 2, 3});
        }
        return bos.toByteArray();
    }

    static String createExternal(String name) throws Exception {
        return json("POST", S, "{\"savedModelType\":\"MLFLOW_PYFUNC\",\"predictionType\":\"REGRESSION\",\"name\":\"" + name + "\"}").get("id").getAsString();
    }

    /**
     * Uploads the zip as a version with the given id, bound to smenv, and marks it active only
     * when asked.
     */
    static void importVersion(String sm, String v, boolean active) throws Exception {
        ok(BackendHarness.callMultipart(S + sm + "/versions/" + v + "?codeEnvName=smenv&setActive=" + active, adminKey(), "model.zip", mlflowZip()));
    }

    /**
     * While the future has no result and is still alive, waits 50 ms and re-reads it by jobId. The
     * final assertion makes a future that ended without a result fail with its last state.
     */
    static JsonObject future(JsonObject fr) throws Exception {
        while (!fr.has("result") && fr.get("alive").getAsBoolean()) {
            Thread.sleep(50);
            fr = json("GET", "/publicapi/futures/" + fr.get("jobId").getAsString(), null);
        }
        assertTrue(fr.has("result"), fr.toString());
        return fr.getAsJsonObject("result");
    }

    @Test
    void externalMLflowModelVersionsAndDeletion() throws Exception {
        String sm = createExternal("imported");
        importVersion(sm, "v1", true);
        importVersion(sm, "v2", false);
        // The first entry is v1, imported as active; the second carries an importedDate.
        JsonArray versions = JSON.parse(ok(call("GET", S + sm + "/versions", adminKey(), null)).body(), JsonArray.class);
        assertEquals(2, versions.size());
        assertTrue(versions.get(0).getAsJsonObject().get("active").getAsBoolean());
        assertTrue(versions.get(1).getAsJsonObject().has("importedDate"));
        JsonObject meta = json("GET", S + sm + "/versions/v1/external-ml/metadata", null);
        assertEquals("[\"python_function\",\"sklearn\"]", meta.get("flavors").toString());
        assertEquals("x", meta.getAsJsonObject("signature").getAsJsonArray("inputs").get(0).getAsJsonObject().get("name").getAsString());

        // Activating v2 answers schemaChanged false, and v2 is then read back as the active
        // version alongside the tabular content type.
        assertEquals("{\"schemaChanged\":false}", ok(call("POST", S + sm + "/versions/v2/actions/setActive", adminKey(), null)).body());
        ok(call("POST", S + sm + "/actions/setContentType?contentType=tabular", adminKey(), null));
        JsonObject got = json("GET", S + sm, null);
        assertEquals("v2", got.get("activeVersion").getAsString());
        assertEquals("tabular", got.get("contentType").getAsString());

        ok(call("PUT", S + sm + "/versions/v1/user-meta", adminKey(), "{\"name\":\"first\",\"labels\":[\"old\"]}"));
        assertEquals("first", json("GET", S + sm + "/versions/v1/details", null).getAsJsonObject("userMeta").get("name").getAsString());

        // Deleting the active v2 is refused with 400, while the inactive v1 can be deleted,
        // leaving one version.
        assertEquals(400, call("POST", S + sm + "/actions/delete-versions", adminKey(), "{\"versions\":[\"v2\"]}").status());
        ok(call("POST", S + sm + "/actions/delete-versions", adminKey(), "{\"versions\":[\"v1\"]}"));
        assertEquals(1, JSON.parse(ok(call("GET", S + sm + "/versions", adminKey(), null)).body(), JsonArray.class).size());

        // Deleting the model lists it first among the deleted items; afterwards it answers 404 and
        // is gone from the listing.
        assertEquals(sm, json("DELETE", S + sm, null).getAsJsonArray("deleted").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(404, call("GET", S + sm, adminKey(), null).status());
        assertFalse(ok(call("GET", S, adminKey(), null)).body().contains(sm));
    }

    @Test
    void aVersionNeedsAnMLmodelFileAndAFreeId() throws Exception {
        String sm = createExternal("checks");
        // The upload named empty.zip is refused with 400, and the error mentions MLmodel.
        BackendHarness.Response r = BackendHarness.callMultipart(S + sm + "/versions/v1?codeEnvName=smenv", adminKey(), "empty.zip", new byte[] {80, 75, 5, 6,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        assertEquals(400, r.status(), r.body());
        assertTrue(r.body().contains("MLmodel"), r.body());
        importVersion(sm, "v1", true);
        // Importing v1 again is refused with 400 because that id is taken. An unknown code
        // environment answers 404.
        assertEquals(400, BackendHarness.callMultipart(S + sm + "/versions/v1?codeEnvName=smenv", adminKey(), "model.zip", mlflowZip()).status());
        assertEquals(404, BackendHarness.callMultipart(S + sm + "/versions/v2?codeEnvName=nope", adminKey(), "model.zip", mlflowZip()).status());
    }

    @Test
    void exportsAndTheScoringLibraryAreRefusedByTheLicence() throws Exception {
        // The three scoring exports of the lab version and the scoring library jar are all refused
        // with 403 and the licence message.
        for (String path : new String[] {S + labSm + "/versions/" + labVersion + "/scoring-pmml", S + labSm + "/versions/" + labVersion + "/scoring-jar",
            S + labSm + "/versions/" + labVersion + "/scoring-python", "/publicapi/resources/scoring-lib-jar"}) {
            BackendHarness.Response r = call("GET", path, adminKey(), null);
            assertEquals(403, r.status(), path);
            assertTrue(r.body().contains("Model export is not available in your license"), r.body());
        }
    }

    @Test
    void aVersionDeployedFromTheLabHasDetailsMetricsAndPartialDependence() throws Exception {
        // The lab version's details record LINEAR_REGRESSION as its algorithm, and its snippet has
        // a positive session date.
        JsonObject details = json("GET", S + labSm + "/versions/" + labVersion + "/details", null);
        assertEquals("LINEAR_REGRESSION", details.getAsJsonObject("trainInfo").get("algorithm").getAsString());
        JsonObject snippet = json("GET", S + labSm + "/versions/" + labVersion + "/snippet", null);
        assertTrue(snippet.get("sessionDate").getAsLong() > 0, snippet.toString());

        JsonObject metrics = json("GET", S + labSm + "/metrics/" + labVersion, null);
        assertTrue(metrics.toString().contains("model_perf:R2"), metrics.toString());
        // The metrics carry R2, and the first metric's partitionsWithValue starts with the lab
        // version id.
        assertEquals(labVersion, metrics.getAsJsonArray("metrics").get(0).getAsJsonObject().getAsJsonArray("partitionsWithValue").get(0).getAsString());

        // Partial dependence for x is started as a future; it is read only after that future has a
        // result.
        future(json("POST", S + labSm + "/versions/" + labVersion + "/partial-dependencies", "{\"features\":[\"x\"]}"));
        JsonObject pdp = json("GET", S + labSm + "/versions/" + labVersion + "/partial-dependencies", null);
        assertEquals("x", pdp.getAsJsonArray("partialDependencies").get(0).getAsJsonObject().get("feature").getAsString());
    }

    /** Builds the object with a job; answers the state the job ends in. */
    static String build(String id) throws Exception {
        // Posts a job with this single output. The loop waits 100 ms before each state read and
        // stops once the state is neither NOT_STARTED nor RUNNING.
        String job = json("POST", P + "jobs/", "{\"outputs\":[{\"id\":\"" + id + "\"}]}").get("id").getAsString();
        String state;
        do {
            Thread.sleep(100);
            state = json("GET", P + "jobs/" + job + "/", null).get("state").getAsString();
        } while (state.equals("NOT_STARTED") || state.equals("RUNNING"));
        return state;
    }

    @Test
    void aDeployedModelIsRetrainedByAJob() throws Exception {
        // Building the deployed model retrains it, adding a second version that becomes the active
        // one.
        assertEquals("DONE", build(labSm));
        JsonArray versions = JSON.parse(ok(call("GET", S + labSm + "/versions", adminKey(), null)).body(), JsonArray.class);
        assertEquals(2, versions.size(), versions.toString());
        assertTrue(versions.get(1).getAsJsonObject().get("active").getAsBoolean(), versions.toString());
    }

    @Test
    void anEvaluationRecipeJobWritesAScoredEvaluation() throws Exception {
        String mes = json("POST", P + "modelevaluationstores/", "{\"name\":\"monitoring\"}").get("id").getAsString();
        // The evaluation recipe reads rows and the lab model and writes to the new store. It is
        // saved directly through the DAO inside a write transaction, not through a route.
        SerializedRecipe r = JSON.parse("{\"name\":\"evaluate_rows\",\"type\":\"evaluation\",\"inputs\":{\"main\":{\"items\":[{\"ref\":\"rows\"}]},"
                + "\"model\":{\"items\":[{\"ref\":\"" + labSm + "\"}]}},\"outputs\":{\"evaluationStore\":{\"items\":[{\"ref\":\"" + mes + "\"}]}}}", SerializedRecipe.class);
        r.projectKey = "SMODELS";
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            SpringUtils.getBean(RecipesDAO.class).save(r, null);
            t.commit("Evaluation recipe");
        }
        // The store is built twice, and the checks that follow read only the latest evaluation.
        assertEquals("DONE", build(mes));
        assertEquals("DONE", build(mes));
        String e = P + "modelevaluationstores/" + mes + "/evaluations/" + ok(call("GET", P + "modelevaluationstores/" + mes + "/latestEvaluationId", adminKey(), null)).body();
        // The sample download is gzip-compressed CSV; its header shows prediction appended after
        // the three input columns.
        byte[] sample = new GZIPInputStream(new ByteArrayInputStream(BackendHarness.download(e + "/sample", adminKey()))).readAllBytes();
        assertTrue(new String(sample, StandardCharsets.UTF_8).startsWith("x,city,y,prediction\n"));
        // Index 3 is the prediction column, typed double.
        assertEquals("double", json("GET", e + "/schema", null).getAsJsonArray("columns").get(3).getAsJsonObject().get("type").getAsString());
        String modelRef = json("GET", e, null).getAsJsonObject("evaluation").get("modelRef").getAsString();
        // Drift is computed as a future whose reference is the evaluated model. It compares three
        // columns and reports no drift.
        JsonObject drift = future(json("POST", e + "/computeDrift", "{}"));
        assertEquals(modelRef, drift.get("referenceId").getAsString());
        assertEquals(3, drift.getAsJsonArray("columns").size(), drift.toString());
        assertFalse(drift.get("drifted").getAsBoolean());
        // The monitoring status of that model lists the new store first.
        JsonObject status = json("GET", P + "unified-monitoring-automation/model-status/" + modelRef, null);
        assertEquals(mes, status.getAsJsonArray("evaluationStores").get(0).getAsJsonObject().get("mesId").getAsString(), status.toString());
    }

    @Test
    void documentationIsGeneratedAndDownloaded() throws Exception {
        String exportId = json("POST", S + labSm + "/versions/" + labVersion + "/generate-documentation-from-default-template", null)
                .get("exportId").getAsString();
        byte[] docx = BackendHarness.download(S + "documentations/" + exportId, adminKey());
        // A docx file is a zip archive, so the download must begin with the zip signature bytes P
        // and K.
        assertEquals('P', docx[0]);
        assertEquals('K', docx[1]);
        assertEquals(404, call("GET", S + "documentations/nope", adminKey(), null).status());
    }

    @Test
    void aProxyModelIsEvaluatedThroughItsEndpoint() throws Exception {
        // The proxy model's base URL points at the stub on its chosen port.
        String sm = json("POST", S, "{\"savedModelType\":\"PROXY_MODEL\",\"predictionType\":\"REGRESSION\",\"name\":\"remote\",\"proxyModelConfiguration\":"
                + "{\"protocol\":\"sagemaker\",\"baseUrl\":\"http://localhost:" + endpoint.getAddress().getPort() + "/endpoints\"}}").get("id").getAsString();
        String conf = URLEncoder.encode("{\"endpointName\":\"price\"}", StandardCharsets.UTF_8);
        BackendHarness.Response r = call("POST", S + sm + "/versions/p1?proxyModelVersionConfiguration=" + conf, adminKey(), null);
        // Adding a version before the INTERNAL_proxy_models_v1 code environment exists answers 404
        // naming that environment. Once it is created, the same call succeeds.
        assertEquals(404, r.status(), r.body());
        assertTrue(r.body().contains("INTERNAL_proxy_models_v1"), r.body());

        ok(call("POST", "/publicapi/admin/code-envs/python/INTERNAL_proxy_models_v1", adminKey(), "{\"installCorePackages\":false,\"installJupyterSupport\":false}"));
        ok(call("POST", S + sm + "/versions/p1?proxyModelVersionConfiguration=" + conf, adminKey(), null));
        JsonObject settings = json("GET", S + sm, null);
        // Sets the target variable y on the fetched settings, then writes them back whole with PUT
        // before evaluating.
        settings.getAsJsonObject("miniTask").addProperty("targetVariable", "y");
        ok(call("PUT", S + sm, adminKey(), JSON.json(settings)));
        ok(call("POST", S + sm + "/versions/p1/external-ml/actions/evaluate", adminKey(), "{\"datasetRef\":\"rows\"}"));
        JsonObject metrics = json("GET", S + sm + "/metrics/p1", null);
        for (JsonElement e : metrics.getAsJsonArray("metrics")) {
            JsonObject m = e.getAsJsonObject();
            // Only city a rows differ: the stub predicts 2x + 1 while their y is 2x + 4. So 15 of
            // the 30 rows are off by 3 and the rest by 0, giving MAE 45 / 30 = 1.5.
            if (m.getAsJsonObject("metric").get("id").getAsString().equals("model_perf:MAE")) assertEquals(1.5, Double.parseDouble(m.get("value").getAsString()), 1e-9);
        }
        // Ensures the loop above did not pass just because no MAE metric was present.
        assertTrue(metrics.toString().contains("model_perf:MAE"), metrics.toString());
    }

    @Test
    void readersCannotWriteAndUnknownModelsAreNotFound() throws Exception {
        // The reader can list models and versions. It gets 403 on creation, user metadata,
        // activation, external metadata and deletion.
        ok(call("GET", S, readerKey, null));
        ok(call("GET", S + labSm + "/versions", readerKey, null));
        assertEquals(403, call("POST", S, readerKey, "{\"savedModelType\":\"MLFLOW_PYFUNC\",\"predictionType\":\"REGRESSION\",\"name\":\"r\"}").status());
        assertEquals(403, call("PUT", S + labSm + "/versions/" + labVersion + "/user-meta", readerKey, "{\"name\":\"x\"}").status());
        assertEquals(403, call("POST", S + labSm + "/versions/" + labVersion + "/actions/setActive", readerKey, null).status());
        assertEquals(403, call("PUT", S + labSm + "/versions/" + labVersion + "/external-ml/metadata?containerExecConfigName=x", readerKey, "{}").status());
        assertEquals(403, call("DELETE", S + labSm, readerKey, null).status());
        // Unknown model ids answer 404, and creating a DSS_MANAGED model through this route
        // answers 400.
        assertEquals(404, call("GET", S + "nope", adminKey(), null).status());
        assertEquals(404, call("GET", S + "nope/versions", adminKey(), null).status());
        assertEquals(400, call("POST", S, adminKey(), "{\"savedModelType\":\"DSS_MANAGED\",\"name\":\"x\"}").status());
    }
}
