/*
 * Tests the MLflow-compatible tracking API and its extensions. Setup makes a filesystem connection
 * rooted in a temp directory, project MLFLOW with a read-only user, a managed folder on that
 * connection to hold artifacts, and a Python code env used when deploying. mlflow() sends requests
 * the way an MLflow client does: basic auth with the key as user and an empty password, plus
 * headers naming the project and folder. The helpers below build experiments, runs, metrics,
 * searches and artifacts on top of ml(), which always uses the admin key and project MLFLOW. The
 * tests share the project and folder, so each creates its own experiment name.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class PublicAPIMLflowExperimentTrackingControllerTest {
    static final String P = "/publicapi/projects/MLFLOW/";
    static final String M = "/publicapi/api/2.0/mlflow/";
    /**
     * One client reused for every MLflow call.
     */
    static final HttpClient client = HttpClient.newHttpClient();
    /**
     * Temp directory under which the connection stores each project's files; the garbage-collect
     * test checks run directories under it.
     */
    static File filesRoot;
    static String readerKey;
    /**
     * Managed folder id, sent in the folder header and used to cut the folder prefix off artifact
     * URIs.
     */
    static String folder;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        filesRoot = Files.createTempDirectory("mlflow-files").toFile();
        // The Java string keeps ${projectKey} literally, so the project MLFLOW's files land in
        // filesRoot/MLFLOW, which is the path the garbage-collect test builds.
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"mlflow-files\",\"type\":\"Filesystem\",\"params\":{\"root\":\""
                + filesRoot + "/${projectKey}\"}}"));
        readerKey = BackendHarness.createUserWithKey("mlflow-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = "MLFLOW";
        p.name = "MLFLOW";
        p.permissions.add(BackendHarness.item("mlflow-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        folder = ok(call("POST", P + "managedfolders/", adminKey(), "{\"name\":\"artifacts\",\"params\":{\"connection\":\"mlflow-files\"}}"))
                .json().get("id").getAsString();
        // A code env created without core packages or Jupyter support; its name mlflowenv is
        // referenced by the run inference info before deploying.
        ok(call("POST", "/publicapi/admin/code-envs/python/mlflowenv", adminKey(), "{\"installCorePackages\":false,\"installJupyterSupport\":false}"));
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /** Calls an MLflow route as an MLflow client does, with the project and folder headers (none when projectKey is null). */
    static BackendHarness.Response mlflow(String method, String route, String key, String body, String projectKey) throws Exception {
        // The route may carry a query string, since it is appended to the base URL as is.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BackendHarness.baseUrl() + M + route))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((key + ":").getBytes(StandardCharsets.UTF_8)));
        if (body != null) b.header("Content-Type", "application/json");
        // Both headers go together; without them the server has no project, which the error test
        // expects as 400 INVALID_PARAMETER_VALUE.
        if (projectKey != null) b.header("x-dku-mlflow-project-key", projectKey).header("x-dku-mlflow-managed-folder-id", folder);
        HttpResponse<String> r = client.send(b.build(), HttpResponse.BodyHandlers.ofString());
        // Wrapped as a harness Response so ok and assertError work on it.
        return new BackendHarness.Response(r.statusCode(), r.body());
    }

    /**
     * Admin key and project MLFLOW; requires 200 and parses the body as a JSON object.
     */
    static JsonObject ml(String method, String route, String body) throws Exception {
        return JSON.parse(ok(mlflow(method, route, adminKey(), body, "MLFLOW")).body(), JsonObject.class);
    }

    /**
     * Checks the status and the MLflow-style error_code field, with the body as the failure
     * message.
     */
    static void assertError(BackendHarness.Response r, int status, String code) {
        assertEquals(status, r.status(), r.body());
        assertEquals(code, JSON.parse(r.body(), JsonObject.class).get("error_code").getAsString(), r.body());
    }

    /**
     * The request uses MLflow's name field, and the id is read back from the camelCase
     * experimentId.
     */
    static String experiment(String name) throws Exception {
        return ml("POST", "experiments/create", "{\"name\":\"" + name + "\"}").get("experimentId").getAsString();
    }

    /**
     * start_time is sent as a string of the current milliseconds; returns run.info.runId.
     */
    static String run(String experimentId, String name) throws Exception {
        return ml("POST", "runs/create", "{\"experiment_id\":\"" + experimentId + "\",\"start_time\":\"" + System.currentTimeMillis()
                + "\",\"run_name\":\"" + name + "\"}").getAsJsonObject("run").getAsJsonObject("info").get("runId").getAsString();
    }

    /**
     * Timestamp is 1000 + step, both sent as strings; step 2 gives timestamp "1002".
     */
    static void metric(String runId, String key, double value, long step) throws Exception {
        ml("POST", "runs/log-metric", "{\"run_id\":\"" + runId + "\",\"key\":\"" + key + "\",\"value\":" + value + ",\"timestamp\":\""
                + (1000 + step) + "\",\"step\":\"" + step + "\"}");
    }

    /**
     * A response without a runs member gives an empty list instead of failing.
     */
    static List<String> runNames(JsonObject search) {
        List<String> ret = new ArrayList<>();
        if (search.has("runs")) {
            for (JsonElement r : search.getAsJsonArray("runs")) ret.add(r.getAsJsonObject().getAsJsonObject("info").get("runName").getAsString());
        }
        return ret;
    }

    /**
     * The filter goes into the JSON unescaped, so filters may use single quotes and backticks but
     * no double quotes; order_by is sent only when given.
     */
    static JsonObject search(String experimentId, String filter, String orderBy) throws Exception {
        return ml("POST", "runs/search", "{\"experiment_ids\":[\"" + experimentId + "\"],\"filter\":\"" + filter + "\""
                + (orderBy == null ? "" : ",\"order_by\":[\"" + orderBy + "\"]") + "}");
    }

    static void artifact(String runId, String path, String content) throws Exception {
        String uri = ml("GET", "runs/get?run_id=" + runId, null).getAsJsonObject("run").getAsJsonObject("info").get("artifactUri").getAsString();
        String inFolder = uri.substring(("dss-managed-folder://" + folder + "/").length());
        ok(BackendHarness.callMultipart(P + "managedfolders/" + folder + "/contents/" + inFolder + "/" + path, adminKey(), "f",
                content.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void experimentsRunsParamsMetricsAndSearches() throws Exception {
        String exp = experiment("churn");
        JsonObject e = ml("GET", "experiments/get?experiment_id=" + exp, null).getAsJsonObject("experiment");
        // An experiment's artifact location is the folder URI followed by the experiment id.
        assertEquals("dss-managed-folder://" + folder + "/" + exp, e.get("artifactLocation").getAsString());
        assertEquals(exp, ml("GET", "experiments/get-by-name?experiment_name=churn", null).getAsJsonObject("experiment").get("experimentId").getAsString());
        // A LIKE pattern on the name finds the experiment.
        assertTrue(ml("POST", "experiments/search", "{\"filter\":\"name LIKE 'chu%'\"}").toString().contains("\"churn\""));

        String a = run(exp, "a");
        String b = run(exp, "b");
        ml("POST", "runs/log-parameter", "{\"run_id\":\"" + a + "\",\"key\":\"model\",\"value\":\"tree\"}");
        ml("POST", "runs/log-parameter", "{\"run_id\":\"" + b + "\",\"key\":\"model\",\"value\":\"linear\"}");
        // Steps logged in the order 0, 2, 1, so sorting by step and taking the last step differ
        // from logging order: the last value logged is 0.5, but the run must show 0.3.
        metric(a, "rmse", 0.9, 0);
        metric(a, "rmse", 0.3, 2);
        metric(a, "rmse", 0.5, 1);
        metric(b, "rmse", 0.7, 0);
        ml("POST", "runs/set-tag", "{\"run_id\":\"" + b + "\",\"key\":\"team\",\"value\":\"blue\"}");

        // The history in step order; the run shows the value of the last step
        JsonArray history = ml("GET", "metrics/get-history?run_id=" + a + "&metric_key=rmse", null).getAsJsonArray("metrics");
        assertEquals(List.of(0.9, 0.5, 0.3), List.of(history.get(0).getAsJsonObject().get("value").getAsDouble(),
                history.get(1).getAsJsonObject().get("value").getAsDouble(), history.get(2).getAsJsonObject().get("value").getAsDouble()));
        JsonObject got = ml("GET", "runs/get?run_id=" + a, null).getAsJsonObject("run");
        assertEquals(0.3, got.getAsJsonObject("data").getAsJsonArray("metrics").get(0).getAsJsonObject().get("value").getAsDouble());
        assertEquals("tree", got.getAsJsonObject("data").getAsJsonArray("params").get(0).getAsJsonObject().get("value").getAsString());

        // Only a matches: it has model tree and rmse 0.3, while b has model linear and rmse 0.7.
        assertEquals(List.of("a"), runNames(search(exp, "params.model = 'tree' and metrics.rmse < 0.5", null)));
        assertEquals(List.of("b"), runNames(search(exp, "tags.team = 'blue'", null)));
        // Ordered by each run's current rmse: a 0.3, b 0.7.
        assertEquals(List.of("a", "b"), runNames(search(exp, "", "metrics.rmse ASC")));
        assertEquals(List.of("b", "a"), runNames(search(exp, "", "metrics.rmse DESC")));

        ml("POST", "runs/update", "{\"run_id\":\"" + a + "\",\"status\":\"FINISHED\",\"end_time\":\"" + System.currentTimeMillis() + "\"}");
        // Only a was marked FINISHED; b is still in its starting state.
        assertEquals(List.of("a"), runNames(search(exp, "attributes.status = 'FINISHED'", null)));
        ml("POST", "runs/delete", "{\"run_id\":\"" + b + "\"}");
        // A deleted run is left out of searches, and restoring it brings it back.
        assertEquals(List.of("a"), runNames(search(exp, "", null)));
        ml("POST", "runs/restore", "{\"run_id\":\"" + b + "\"}");
        assertEquals(2, runNames(search(exp, "", null)).size());
    }

    @Test
    void logBatchIsAllOrNothingAndParamsDoNotChange() throws Exception {
        String r = run(experiment("batch"), "r");
        // Two acc values at steps 0 and 1, so the run shows 0.9; param depth is set to "3" here.
        ml("POST", "runs/log-batch", "{\"run_id\":\"" + r + "\",\"metrics\":[{\"key\":\"acc\",\"value\":0.8,\"timestamp\":\"5\",\"step\":\"0\"},"
                + "{\"key\":\"acc\",\"value\":0.9,\"timestamp\":\"6\",\"step\":\"1\"}],\"params\":[{\"key\":\"depth\",\"value\":\"3\"}],"
                + "\"tags\":[{\"key\":\"stage\",\"value\":\"dev\"}]}");
        JsonObject data = ml("GET", "runs/get?run_id=" + r, null).getAsJsonObject("run").getAsJsonObject("data");
        assertEquals(0.9, data.getAsJsonArray("metrics").get(0).getAsJsonObject().get("value").getAsDouble());
        assertTrue(data.getAsJsonArray("tags").toString().contains("\"stage\""));

        // This batch tries to change depth from 3 to 4, so the whole batch is refused, including
        // its new loss metric; the history check finds no loss entries.
        assertError(mlflow("POST", "runs/log-batch", adminKey(), "{\"run_id\":\"" + r + "\",\"metrics\":[{\"key\":\"loss\",\"value\":1}],"
                + "\"params\":[{\"key\":\"depth\",\"value\":\"4\"}]}", "MLFLOW"), 400, "INVALID_PARAMETER_VALUE");
        assertEquals(0, ml("GET", "metrics/get-history?run_id=" + r + "&metric_key=loss", null).size());
        // Changing a logged param one at a time is refused too.
        assertError(mlflow("POST", "runs/log-parameter", adminKey(), "{\"run_id\":\"" + r + "\",\"key\":\"depth\",\"value\":\"5\"}", "MLFLOW"),
                400, "INVALID_PARAMETER_VALUE");
    }

    @Test
    void logModelRegistryAndDeployRunAsSavedModelVersion() throws Exception {
        String exp = experiment("deploy");
        String r = run(exp, "m");
        // The MLmodel file must be under the run's model/ path before log-model declares
        // artifact_path "model"; extension/models then lists that path.
        artifact(r, "model/MLmodel", "flavors:\n  python_function:\n    loader_module: mlflow.sklearn\nmodel_uuid: u1\n");
        ml("POST", "runs/log-model", "{\"run_id\":\"" + r + "\",\"model_json\":\"{\\\"artifact_path\\\":\\\"model\\\"}\"}");
        JsonArray models = JSON.parse(ok(mlflow("GET", "extension/models/" + r, adminKey(), null, "MLFLOW")).body(), JsonArray.class);
        assertEquals("model", models.get(0).getAsJsonObject().get("artifactPath").getAsString());

        // The registry answers placeholders
        assertEquals("reg", ml("POST", "registered-models/create", "{\"name\":\"reg\"}").getAsJsonObject("registeredModel").get("name").getAsString());
        assertEquals("42", ml("POST", "model-versions/create", "{\"name\":\"reg\",\"source\":\"s\",\"run_id\":\"" + r + "\"}")
                .getAsJsonObject("modelVersion").get("version").getAsString());
        assertEquals("reg", ml("GET", "registered-models/get?name=reg", null).getAsJsonObject("registeredModel").get("name").getAsString());
        assertEquals("3", ml("GET", "model-versions/get?name=reg&version=3", null).getAsJsonObject("modelVersion").get("version").getAsString());

        // Inference info kept as run tags supplies the code env and the prediction type
        ok(mlflow("POST", "extension/set-run-inference-info", adminKey(), "{\"run_id\":\"" + r + "\",\"prediction_type\":\"REGRESSION\","
                + "\"code_env_name\":\"mlflowenv\",\"target\":\"y\"}", "MLFLOW"));
        // A pyfunc saved model whose prediction type matches the REGRESSION set on the run.
        String sm = ok(call("POST", P + "savedmodels/", adminKey(), "{\"savedModelType\":\"MLFLOW_PYFUNC\",\"predictionType\":\"REGRESSION\",\"name\":\"fromrun\"}"))
                .json().get("id").getAsString();
        // modelVersionInfo is URL-encoded because it is JSON in the query string; the result must
        // report that version v1 was activated.
        JsonObject fr = JSON.parse(ok(mlflow("POST", "extension/deploy-run?projectKey=MLFLOW&smId=" + sm + "&runId=" + r + "&versionId=v1&modelVersionInfo="
                + URLEncoder.encode("{}", StandardCharsets.UTF_8), adminKey(), null, "MLFLOW")).body(), JsonObject.class);
        assertTrue(fr.has("result"), fr.toString());
        assertTrue(fr.getAsJsonObject("result").get("activated").getAsBoolean());
        String versions = ok(call("GET", P + "savedmodels/" + sm + "/versions", adminKey(), null)).body();
        assertTrue(versions.contains("\"v1\""), versions);
    }

    @Test
    void garbageCollectAndExperimentsDataset() throws Exception {
        String exp = experiment("gc");
        String keep = run(exp, "keep");
        String gone = run(exp, "gone");
        metric(keep, "auc", 0.75, 0);
        // Writing an artifact creates the run's directory on disk under project, folder,
        // experiment and run id.
        artifact(gone, "notes.txt", "bye");
        File goneDir = new File(filesRoot, "MLFLOW/" + folder + "/" + exp + "/" + gone);
        assertTrue(goneDir.isDirectory(), goneDir.toString());
        ml("POST", "runs/delete", "{\"run_id\":\"" + gone + "\"}");
        // Garbage collection purges runs that were only marked deleted: the run then gives 404 and
        // its directory is removed, while the kept run stays.
        ok(mlflow("POST", "extension/garbage-collect", adminKey(), null, "MLFLOW"));
        assertError(mlflow("GET", "runs/get?run_id=" + gone, adminKey(), null, "MLFLOW"), 404, "RESOURCE_DOES_NOT_EXIST");
        assertFalse(goneDir.exists());

        // The runs as a dataset, one row per param, tag and metric value
        ok(mlflow("POST", "extension/create-project-experiments-dataset", adminKey(), "{\"datasetName\":\"runs\",\"experimentIds\":[\"" + exp + "\"]}", "MLFLOW"));
        String rows = ok(call("GET", P + "datasets/runs/data?format=json", adminKey(), null)).body();
        assertTrue(rows.contains(keep) && rows.contains("auc") && rows.contains("0.75") && !rows.contains(gone), rows);
    }

    @Test
    void labModelsImportedAsRuns() throws Exception {
        // The kernel setting is global; it is set here again so this test can train on its own.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            GeneralSettingsDAO dao = SpringUtils.getBean(GeneralSettingsDAO.class);
            GeneralSettingsDAO.GeneralSettings gs = dao.read();
            gs.mlKernelCommand = "python3 " + new File("../stubs/ml_kernel.py").getAbsolutePath();
            dao.save(gs);
            t.commit("ML kernel");
        }
        StringBuilder csv = new StringBuilder("x,y\n");
        // Twenty rows with y = 3x + 2.
        for (int i = 0; i < 20; i++) csv.append(i).append(',').append(3 * i + 2).append('\n');
        ok(call("POST", P + "datasets/managed", adminKey(), "{\"name\":\"pts\",\"creationSettings\":{\"inlineDataset\":true}}"));
        ok(BackendHarness.callMultipart(P + "datasets/pts/uploaded/files", adminKey(), "pts.csv", csv.toString().getBytes(StandardCharsets.UTF_8)));
        ok(call("PUT", P + "datasets/pts/schema", adminKey(), "{\"columns\":[{\"name\":\"x\",\"type\":\"double\"},{\"name\":\"y\",\"type\":\"double\"}]}"));
        JsonObject task = ok(call("POST", P + "models/lab/", adminKey(), "{\"inputDataset\":\"pts\",\"taskType\":\"PREDICTION\",\"backendType\":\"PY_MEMORY\","
                + "\"guessPolicy\":\"DEFAULT\",\"targetVariable\":\"y\"}")).json();
        String t = P + "models/lab/" + task.get("analysisId").getAsString() + "/" + task.get("mlTaskId").getAsString() + "/";
        ok(call("POST", t + "train", adminKey(), null));
        JsonObject status;
        // Polls every 100 ms with no time limit; ok makes any non-200 status read fail the test.
        do {
            Thread.sleep(100);
            status = ok(call("GET", t + "status", adminKey(), null)).json();
        } while (status.get("training").getAsBoolean());
        // Takes the first trained model, whatever its algorithm.
        String model = status.getAsJsonArray("fullModelIds").get(0).getAsJsonObject().get("id").getAsString();

        String exp = experiment("lab");
        // Passing null as projectKey sends no project headers; the project, experiment and model
        // ids travel in the query string.
        ok(mlflow("POST", "import-analysis-models-into-experiment-tracking?projectKey=MLFLOW&experimentId=" + exp + "&fullModelIds=" + model,
                adminKey(), null, null));
        // Backticks quote a tag key that contains a dot and a hyphen; the imported run is tagged
        // with its lab model id.
        JsonObject imported = search(exp, "tags.`dku-ext.fullModelId` = '" + model + "'", null).getAsJsonArray("runs").get(0).getAsJsonObject();
        assertEquals("FINISHED", imported.getAsJsonObject("info").get("status").getAsString());
        assertTrue(imported.getAsJsonObject("data").getAsJsonArray("metrics").size() > 0, imported.toString());
    }

    @Test
    void mlflowErrorsAndRights() throws Exception {
        // Unknown run id gives 404 RESOURCE_DOES_NOT_EXIST.
        assertError(mlflow("GET", "runs/get?run_id=nope", adminKey(), null, "MLFLOW"), 404, "RESOURCE_DOES_NOT_EXIST");
        experiment("twice");
        // Experiment names are unique within the project.
        assertError(mlflow("POST", "experiments/create", adminKey(), "{\"name\":\"twice\"}", "MLFLOW"), 400, "RESOURCE_ALREADY_EXISTS");
        assertError(mlflow("GET", "experiments/get-by-name?experiment_name=none", adminKey(), null, "MLFLOW"), 404, "RESOURCE_DOES_NOT_EXIST");
        // A metric compared with a quoted string is refused as BAD_REQUEST.
        assertError(mlflow("POST", "runs/search", adminKey(), "{\"experiment_ids\":[\"1\"],\"filter\":\"metrics.x < 'a'\"}", "MLFLOW"), 400, "BAD_REQUEST");
        // Without the project headers the request is refused with 400 INVALID_PARAMETER_VALUE.
        assertError(mlflow("GET", "experiments/get?experiment_id=1", adminKey(), null, null), 400, "INVALID_PARAMETER_VALUE");

        // A reader reads, and cannot write
        String exp = experiment("readonly");
        // READ_CONF lets the reader read an experiment, while creating a run and garbage
        // collecting give 403 PERMISSION_DENIED.
        ok(mlflow("GET", "experiments/get?experiment_id=" + exp, readerKey, null, "MLFLOW"));
        assertError(mlflow("POST", "runs/create", readerKey, "{\"experiment_id\":\"" + exp + "\"}", "MLFLOW"), 403, "PERMISSION_DENIED");
        assertError(mlflow("POST", "extension/garbage-collect", readerKey, null, "MLFLOW"), 403, "PERMISSION_DENIED");
    }
}
