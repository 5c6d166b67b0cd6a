/*
 * Tests the ML lab public API against a Python ML kernel script set as the ML kernel command in
 * the general settings. start() boots the backend, creates project MLAB with a READ_CONF reader,
 * stores that command, and uploads a 40-row inline dataset "rows" with an explicit schema. Helpers
 * build task paths, create tasks, poll training status and futures until they finish, and pick
 * models by algorithm. regression() trains one shared regression task on first use, and several
 * tests reuse it. Some tests also check results in-process through Spring beans: DAOs inside
 * transactions, and the PMML and JAR exporters.
 */
package com.daltetra.dip.server.api.ml;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.scoring.exports.JarScoring;
import com.daltetra.dip.scoring.exports.PMMLScoring;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIMLLabControllerTest {
    /**
     * P is the project's API root; M, under it, is the root for lab ML tasks.
     */
    static final String P = "/publicapi/projects/MLAB/";
    static final String M = P + "models/lab/";
    /**
     * Holds {analysisId, mlTaskId} of the shared regression task; it stays null until regression()
     * first runs.
     */
    static String[] regression;
    /**
     * Id of the LINEAR_REGRESSION model from the shared task's first training.
     */
    static String linearModel;
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        SerializedProject p = new SerializedProject();
        p.projectKey = "MLAB";
        p.name = "MLAB";
        readerKey = BackendHarness.createUserWithKey("mlab-reader");
        p.permissions.add(BackendHarness.item("mlab-reader", Privileges.ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        // The kernel command is written inside a write transaction and committed before any task
        // is created.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            GeneralSettingsDAO dao = SpringUtils.getBean(GeneralSettingsDAO.class);
            GeneralSettingsDAO.GeneralSettings gs = dao.read();
            gs.mlKernelCommand = "python3 " + new File("../stubs/ml_kernel.py").getAbsolutePath();
            dao.save(gs);
            t.commit("ML kernel");
        }
        // y = 3x (+5 for city a), lab = whether y > 18; 40 rows
        StringBuilder csv = new StringBuilder("x,city,y,lab\n");
        for (int i = 0; i < 40; i++) {
            // Because 7 and 40 share no factor, i*7%40 visits each of 0..39 exactly once, so x
            // takes every value 0, 0.25, …, 9.75 once; for example i=1 gives 7/4 = 1.75.
            double x = (i * 7 % 40) / 4.0;
            // Cycling by i%3 gives 14 rows of "a" and 13 each of "b" and "c".
            String city = new String[] {"a", "b", "c"}[i % 3];
            // The noise term ((i*13%7)-3)/10 lies between -0.3 and 0.3; for i=1 (city b) it is
            // (6-3)/10 = 0.3, so y = 5.25 + 0.3 = 5.55, labelled "low".
            double y = 3 * x + (city.equals("a") ? 5 : 0) + ((i * 13 % 7) - 3) / 10.0;
            csv.append(x).append(',').append(city).append(',').append(y).append(',').append(y > 18 ? "high" : "low").append('\n');
        }
        // The managed dataset must exist before its file is uploaded; the schema then fixes the
        // column types instead of leaving them to inference.
        ok(call("POST", P + "datasets/managed", adminKey(), "{\"name\":\"rows\",\"creationSettings\":{\"inlineDataset\":true}}"));
        ok(BackendHarness.callMultipart(P + "datasets/rows/uploaded/files", adminKey(), "rows.csv", csv.toString().getBytes(StandardCharsets.UTF_8)));
        ok(call("PUT", P + "datasets/rows/schema", adminKey(), "{\"columns\":[{\"name\":\"x\",\"type\":\"double\"},{\"name\":\"city\",\"type\":\"string\"},"
                + "{\"name\":\"y\",\"type\":\"double\"},{\"name\":\"lab\",\"type\":\"string\"}]}"));
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /**
     * Always uses the admin key and requires status 200; tests that expect a refusal call call()
     * directly instead.
     */
    static JsonObject json(String method, String path, String body) throws Exception {
        return ok(call(method, path, adminKey(), body)).json();
    }

    /** Creates an analysis with an ML task in one call; answers {analysisId, mlTaskId}. */
    static String[] createTask(String taskType, String target, String policy) throws Exception {
        // targetVariable is left out when target is null, as for clustering; the backend is always
        // PY_MEMORY.
        JsonObject ref = json("POST", M, "{\"inputDataset\":\"rows\",\"taskType\":\"" + taskType + "\",\"backendType\":\"PY_MEMORY\",\"guessPolicy\":\""
                + policy + "\"" + (target == null ? "" : ",\"targetVariable\":\"" + target + "\"") + "}");
        return new String[] {ref.get("analysisId").getAsString(), ref.get("mlTaskId").getAsString()};
    }

    /**
     * For a task {"A1","T1"} this gives "/publicapi/projects/MLAB/models/lab/A1/T1/".
     */
    static String t(String[] task) {
        return M + task[0] + "/" + task[1] + "/";
    }

    /** Trains the task and waits for the end; answers its models' states by algorithm. */
    static JsonObject trainAndWait(String[] task) throws Exception {
        json("POST", t(task) + "train", null);
        return waitForTraining(task);
    }

    /** Waits for the end of the task's training; answers its models' states by algorithm. */
    static JsonObject waitForTraining(String[] task) throws Exception {
        // Sleeps 100 ms before each poll, including the first, and has no time limit, so it
        // returns only once the status reports training false.
        JsonObject status;
        do {
            Thread.sleep(100);
            status = json("GET", t(task) + "status", null);
        } while (status.get("training").getAsBoolean());
        return status;
    }

    /**
     * Keeps the last matching entry in the array's order and returns null when none matches.
     */
    static JsonObject model(JsonObject status, String algorithm) {
        JsonObject last = null;
        for (JsonElement e : status.getAsJsonArray("fullModelIds")) {
            if (e.getAsJsonObject().get("algorithm").getAsString().equals(algorithm)) last = e.getAsJsonObject();
        }
        return last;
    }

    /**
     * Takes the response of the POST that started the job and re-reads /publicapi/futures/{jobId}
     * every 50 ms until a result appears or the job is no longer alive; it then requires a result
     * and returns it.
     */
    static JsonObject future(JsonObject fr) throws Exception {
        while (!fr.has("result") && fr.get("alive").getAsBoolean()) {
            Thread.sleep(50);
            fr = json("GET", "/publicapi/futures/" + fr.get("jobId").getAsString(), null);
        }
        assertTrue(fr.has("result"), fr.toString());
        return fr.getAsJsonObject("result");
    }

    /** A trained regression task with a fitted linear model, made once. */
    static synchronized void regression() throws Exception {
        // The null check makes the training run once per test class; synchronized stops two tests
        // from starting it together.
        if (regression != null) return;
        regression = createTask("PREDICTION", "y", "DEFAULT");
        linearModel = model(trainAndWait(regression), "LINEAR_REGRESSION").get("id").getAsString();
    }

    @Test
    void analysesCrudAndTasks() throws Exception {
        // A new analysis gets the default name "API-created visual analysis on rows"; the object
        // that was read is changed and PUT back whole.
        String id = json("POST", P + "lab/", "{\"inputDataset\":\"rows\"}").get("id").getAsString();
        JsonObject acp = json("GET", P + "lab/" + id + "/", null);
        assertEquals("API-created visual analysis on rows", acp.get("name").getAsString());
        acp.addProperty("name", "Renamed");
        ok(call("PUT", P + "lab/" + id + "/", adminKey(), acp.toString()));
        JsonArray list = JsonParser.parseString(ok(call("GET", P + "lab/", adminKey(), null)).body()).getAsJsonArray();
        assertTrue(list.toString().contains("Renamed"), list.toString());
        // Adds a clustering task to the existing analysis; the task list must then show it first.
        JsonObject ref = json("POST", P + "lab/" + id + "/models/", "{\"taskType\":\"CLUSTERING\",\"backendType\":\"PY_MEMORY\",\"guessPolicy\":\"KMEANS\"}");
        JsonObject tasks = json("GET", P + "lab/" + id + "/models/", null);
        assertEquals(ref.get("mlTaskId").getAsString(), tasks.getAsJsonArray("mlTasks").get(0).getAsJsonObject().get("mlTaskId").getAsString());
        // A target column that is not in the dataset is rejected with 400.
        assertEquals(400, call("POST", P + "lab/" + id + "/models/", adminKey(), "{\"taskType\":\"PREDICTION\",\"backendType\":\"PY_MEMORY\","
                + "\"guessPolicy\":\"DEFAULT\",\"targetVariable\":\"nope\"}").status());
        ok(call("DELETE", P + "lab/" + id + "/", adminKey(), null));
        assertEquals(404, call("GET", P + "lab/" + id + "/", adminKey(), null).status());
    }

    @Test
    void guessesFeaturesTypesMetricAndAlgorithms() throws Exception {
        // Guessing with target "lab" (values high and low) must give binary classification scored
        // by AUC, with x numeric, city categorical, logistic regression enabled and random forest
        // disabled.
        String[] task = createTask("PREDICTION", "lab", "SIMPLE_FORMULA");
        JsonObject s = json("GET", t(task) + "settings", null);
        assertEquals("BINARY_CLASSIFICATION", s.get("predictionType").getAsString());
        assertEquals("AUC", s.get("evaluationMetric").getAsString());
        JsonObject features = s.getAsJsonObject("preprocessing").getAsJsonObject("per_feature");
        assertEquals("NUMERIC", features.getAsJsonObject("x").get("type").getAsString());
        assertEquals("CATEGORY", features.getAsJsonObject("city").get("type").getAsString());
        assertEquals("TARGET", features.getAsJsonObject("lab").get("role").getAsString());
        assertFalse(features.getAsJsonObject("x").has("state"));
        assertTrue(s.getAsJsonObject("modeling").getAsJsonObject("LOGISTIC_REGRESSION").get("enabled").getAsBoolean());
        assertFalse(s.getAsJsonObject("modeling").getAsJsonObject("RANDOM_FOREST").get("enabled").getAsBoolean());
        // Guessing again with y as target turns the task into a regression and demotes lab to an
        // input; adding predictionType to that same request is refused.
        JsonObject reguessed = json("PUT", t(task) + "guess?targetVariable=y", null);
        assertEquals("REGRESSION", reguessed.get("predictionType").getAsString());
        assertEquals("INPUT", reguessed.getAsJsonObject("preprocessing").getAsJsonObject("per_feature").getAsJsonObject("lab").get("role").getAsString());
        assertEquals(400, call("PUT", t(task) + "guess?targetVariable=y&predictionType=REGRESSION", adminKey(), null).status());
    }

    @Test
    void classificationTrainsALogisticRegression() throws Exception {
        String[] task = createTask("PREDICTION", "lab", "SIMPLE_FORMULA");
        JsonObject m = model(trainAndWait(task), "LOGISTIC_REGRESSION");
        assertEquals("DONE", m.get("state").getAsString(), m.toString());
        JsonObject details = json("GET", t(task) + "models/" + m.get("id").getAsString() + "/details", null);
        // Accuracy above 0.7 is the bar for the logistic model on the lab labels.
        assertTrue(details.getAsJsonObject("perf").getAsJsonObject("metrics").get("accuracy").getAsDouble() > 0.7, details.toString());
        assertEquals(2, details.getAsJsonObject("model").getAsJsonArray("classes").size());
    }

    @Test
    void regressionTrainsDetailsMetricsAndPartialDependence() throws Exception {
        regression();
        JsonObject status = json("GET", t(regression) + "status", null);
        // In the shared regression task the random forest fails, with a failure message naming the
        // algorithm, while the linear model succeeds.
        JsonObject rf = model(status, "RANDOM_FOREST");
        assertEquals("FAILED", rf.get("state").getAsString());
        assertTrue(rf.get("failure").getAsString().contains("RANDOM_FOREST"), rf.toString());
        JsonObject details = json("GET", t(regression) + "models/" + linearModel + "/details", null);
        // y is close to linear in x, so the linear model must reach r2 above 0.9.
        assertTrue(details.getAsJsonObject("perf").getAsJsonObject("metrics").get("r2").getAsDouble() > 0.9, details.toString());
        // The snippets request is a GET that carries a "{}" body.
        JsonObject snippets = ok(BackendHarness.call("GET", t(regression) + "models-snippets", adminKey(), "{}")).json();
        assertEquals("R2", snippets.getAsJsonObject(linearModel).get("mainMetric").getAsString());
        assertTrue(json("GET", t(regression) + "models/" + linearModel + "/coef-paths", null).has("alphas"));
        // With a positive slope on x, the partial dependence must end higher than it starts.
        JsonObject pdp = future(json("POST", t(regression) + "models/" + linearModel + "/partial-dependencies", "{\"features\":[\"x\"]}"));
        JsonArray pd = pdp.getAsJsonArray("partialDependencies").get(0).getAsJsonObject().getAsJsonArray("pd");
        assertTrue(pd.get(pd.size() - 1).getAsDouble() > pd.get(0).getAsDouble(), pdp.toString());
        JsonObject read = json("GET", t(regression) + "models/" + linearModel + "/partial-dependencies", null);
        assertEquals("x", read.getAsJsonArray("partialDependencies").get(0).getAsJsonObject().get("feature").getAsString());
        JsonObject shapley = future(json("POST", t(regression) + "models/" + linearModel + "/shapley-feature-importance", null));
        // x drives y (3 per unit over 0..9.75) far more than city (at most 5), so x must rank
        // above city.
        assertTrue(shapley.getAsJsonObject("importances").get("x").getAsDouble() > shapley.getAsJsonObject("importances").get("city").getAsDouble());
        // The analysis is awaited through its future, then read back; it must have one modality
        // per city: a, b and c.
        future(json("POST", t(regression) + "models/" + linearModel + "/subpopulation-analyses", "{\"features\":[\"city\"]}"));
        JsonObject subpop = json("GET", t(regression) + "models/" + linearModel + "/subpopulation-analyses", null);
        assertEquals(3, subpop.getAsJsonArray("subpopulationAnalyses").get(0).getAsJsonObject().getAsJsonArray("modalities").size(), subpop.toString());
    }

    @Test
    void clusteringTrainsAKMeans() throws Exception {
        String[] task = createTask("CLUSTERING", null, "KMEANS");
        JsonObject m = model(trainAndWait(task), "KMEANS");
        assertEquals("DONE", m.get("state").getAsString(), m.toString());
        JsonObject details = json("GET", t(task) + "models/" + m.get("id").getAsString() + "/details", null);
        int total = 0;
        // Every one of the 40 rows must fall in some cluster, so the sizes add up to 40.
        for (JsonElement e : details.getAsJsonObject("model").getAsJsonArray("clusterSizes")) total += e.getAsInt();
        assertEquals(40, total);
        assertTrue(ok(call("GET", t(task) + "models/" + m.get("id").getAsString() + "/scatter-plots", adminKey(), null)).body().contains("cluster_"));
        // Ensembles are refused for a clustering task.
        assertEquals(400, call("POST", t(task) + "ensemble", adminKey(), "{\"modelsIds\":[\"" + m.get("id").getAsString() + "\"]}").status());
    }

    @Test
    void trainCheckFindsTargetUsedAsInputAndNoAlgorithm() throws Exception {
        String[] task = createTask("PREDICTION", "y", "SIMPLE_FORMULA");
        JsonObject s = json("GET", t(task) + "settings", null);
        // Marks the target y as an input too and disables linear regression, after which no
        // algorithm is enabled; the train check must then report both problems as fatal.
        s.getAsJsonObject("preprocessing").getAsJsonObject("per_feature").getAsJsonObject("y").addProperty("role", "INPUT");
        s.getAsJsonObject("modeling").getAsJsonObject("LINEAR_REGRESSION").addProperty("enabled", false);
        ok(call("POST", t(task) + "settings", adminKey(), s.toString()));
        JsonObject check = json("GET", t(task) + "train-check", null);
        assertTrue(check.get("fatal").getAsBoolean());
        String messages = check.getAsJsonArray("messages").toString();
        assertTrue(messages.contains("also an input feature") && messages.contains("No algorithm is enabled"), messages);
        // Training with those settings is refused with 400 and a "Cannot train" message.
        BackendHarness.Response r = call("POST", t(task) + "train", adminKey(), null);
        assertEquals(400, r.status());
        assertTrue(r.body().contains("Cannot train"), r.body());
    }

    @Test
    void ensembleRules() throws Exception {
        regression();
        // An empty model list gets 400; a single model is refused with a message asking for at
        // least two.
        assertEquals(400, call("POST", t(regression) + "ensemble", adminKey(), "{\"modelsIds\":[]}").status());
        BackendHarness.Response one = call("POST", t(regression) + "ensemble", adminKey(), "{\"modelsIds\":[\"" + linearModel + "\"]}");
        assertTrue(one.body().contains("at least two"), one.body());
        // Trains the shared task again to obtain a second linear model; model() takes the last
        // entry, which is expected to be that new model.
        String second = model(trainAndWait(regression), "LINEAR_REGRESSION").get("id").getAsString();
        String both = "\"modelsIds\":[\"" + linearModel + "\",\"" + second + "\"]";
        // VOTE does not suit a regression task, while MEDIAN is accepted; the status is then
        // polled as in waitForTraining until the ensemble finishes.
        BackendHarness.Response vote = call("POST", t(regression) + "ensemble", adminKey(), "{\"method\":\"VOTE\"," + both + "}");
        assertTrue(vote.body().contains("does not fit a REGRESSION task"), vote.body());
        String ensemble = json("POST", t(regression) + "ensemble", "{\"method\":\"MEDIAN\"," + both + "}").get("id").getAsString();
        JsonObject status;
        do {
            Thread.sleep(100);
            status = json("GET", t(regression) + "status", null);
        } while (status.get("training").getAsBoolean());
        JsonObject m = model(status, "ENSEMBLE");
        assertEquals(ensemble, m.get("id").getAsString());
        assertEquals("DONE", m.get("state").getAsString(), m.toString());
        // A model comparison refuses an ensembled model.
        BackendHarness.Response compared = call("POST", P + "modelcomparisons/", adminKey(), "{\"projectKey\":\"MLAB\",\"displayName\":\"e\","
                + "\"modelTaskType\":\"REGRESSION\",\"comparedModels\":[{\"refId\":\"" + ensemble + "\"}]}");
        assertTrue(compared.body().contains("is an ensembled model"), compared.body());
    }

    @Test
    void readersMayNotTrainAndOutsidersMayNotDownloadDocumentation() throws Exception {
        regression();
        // A READ_CONF user may neither train nor build an ensemble.
        assertEquals(403, call("POST", t(regression) + "train", readerKey, null).status());
        assertEquals(403, call("POST", t(regression) + "ensemble", readerKey, "{\"modelsIds\":[]}").status());
        String outsiderKey = BackendHarness.createUserWithKey("mlab-outsider");
        // An outsider gets 403 for an id that gives the admin 404 in
        // documentationIsGeneratedAndDownloaded, so the permission check comes before the lookup.
        assertEquals(403, call("GET", P + "models/lab/documentations/nope", outsiderKey, null).status());
    }

    @Test
    void deploysAndRedeploysToTheFlow() throws Exception {
        regression();
        // Each call creates a new saved model, so the version counts below depend only on this
        // test's deploy and redeploy.
        JsonObject ret = json("POST", t(regression) + "models/" + linearModel + "/actions/deployToFlow", "{\"trainDatasetRef\":\"rows\",\"modelName\":\"Price\"}");
        String smId = ret.get("savedModelId").getAsString();
        // Checks the stored state directly: the saved model's name, that the training recipe's
        // main output is that saved model, and that model.json exists in its active version.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            SavedModel sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatoryUnsafe("MLAB", smId);
            assertEquals("Price", sm.name);
            assertEquals(smId, SpringUtils.getBean(RecipesDAO.class).getMandatoryUnsafe("MLAB", ret.get("trainRecipeName").getAsString()).getSingleOutput("main").ref);
            assertTrue(FullModelId.forSavedModelVersion("MLAB", smId, sm.activeVersion).getModelFile("model.json").isFile());
        }
        // Redeploying with activate adds a second version folder; the response must report no
        // downstream impact.
        JsonObject re = json("POST", t(regression) + "models/" + linearModel + "/actions/redeployToFlow", "{\"savedModelId\":\"" + smId + "\",\"activate\":true}");
        assertFalse(re.get("impactsDownstream").getAsBoolean());
        assertEquals(2, new File(FullModelId.getSavedModelFolder("MLAB", smId), "versions").list().length);
        // An unknown saved model id is rejected with 400.
        assertEquals(400, call("POST", t(regression) + "models/" + linearModel + "/actions/redeployToFlow", adminKey(), "{\"savedModelId\":\"nope\"}").status());
    }

    @Test
    void aFailedRedeployLeavesNoVersion() throws Exception {
        String[] task = createTask("PREDICTION", "y", "SIMPLE_FORMULA");
        String m = model(trainAndWait(task), "LINEAR_REGRESSION").get("id").getAsString();
        String smId = json("POST", t(task) + "models/" + m + "/actions/deployToFlow", "{\"trainDatasetRef\":\"rows\",\"modelName\":\"Kept\"}").get("savedModelId").getAsString();
        // With the splits removed, the redeploy fails with 404, and the saved model must keep its
        // single version.
        ok(call("POST", t(task) + "actions/removeAllSplits", adminKey(), null));
        assertEquals(404, call("POST", t(task) + "models/" + m + "/actions/redeployToFlow", adminKey(), "{\"savedModelId\":\"" + smId + "\"}").status());
        assertEquals(1, new File(FullModelId.getSavedModelFolder("MLAB", smId), "versions").list().length);
    }

    @Test
    void theSplitOfAQueuedSessionIsKeptUntilTheQueueRuns() throws Exception {
        String[] task = createTask("PREDICTION", "y", "SIMPLE_FORMULA");
        // While training is queued for this session, removing the splits is refused; running the
        // queue then trains the linear model to DONE.
        json("POST", t(task) + "train", "{\"runQueue\":true}");
        assertEquals(400, call("POST", t(task) + "actions/removeAllSplits", adminKey(), null).status());
        json("POST", t(task) + "actions/train-queue", null);
        JsonObject status = waitForTraining(task);
        assertEquals("DONE", model(status, "LINEAR_REGRESSION").get("state").getAsString(), status.toString());
    }

    @Test
    void exportsAreRefusedByTheLicence() throws Exception {
        regression();
        // All three export formats are refused through the API with a licence message, although
        // the next test shows the exporters themselves work when called directly.
        for (String format : new String[] {"scoring-pmml", "scoring-jar", "scoring-python?mlflowExport=true"}) {
            BackendHarness.Response r = call("GET", t(regression) + "models/" + linearModel + "/" + format, adminKey(), null);
            assertEquals(403, r.status(), format + ": " + r.body());
            assertTrue(r.body().contains("not available in your license"), r.body());
        }
    }

    @Test
    void exportersWriteTheFittedModel() throws Exception {
        regression();
        ByteArrayOutputStream pmml = new ByteArrayOutputStream();
        new PMMLScoring(FullModelId.parse(linearModel)).writeTo(pmml);
        String xml = pmml.toString(StandardCharsets.UTF_8);
        // The PMML must declare a regression with x as a numeric predictor and city value "a" as a
        // categorical predictor.
        assertTrue(xml.contains("<RegressionModel functionName=\"regression\"") && xml.contains("<NumericPredictor name=\"x\""), xml);
        assertTrue(xml.contains("<CategoricalPredictor name=\"city\" value=\"a\""), xml);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // The jar holds class model.Model; it is loaded from a temp file and its static score(Map)
        // is called with string inputs.
        new JarScoring(false, FullModelId.parse(linearModel), "model.Model").writeTo(jar);
        File f = Files.createTempFile("model", ".jar").toFile();
        Files.write(f.toPath(), jar.toByteArray());
        try (URLClassLoader cl = new URLClassLoader(new URL[] {f.toURI().toURL()})) {
            Object y = cl.loadClass("model.Model").getMethod("score", Map.class).invoke(null, Map.of("x", "5", "city", "b"));
            // For x=5 and city b the data gives about 3*5 = 15, with no city "a" bonus; the
            // tolerance of 1.0 allows for noise and fitting error.
            assertEquals(15.0, (Double) y, 1.0);
        }
    }

    @Test
    void documentationIsGeneratedAndDownloaded() throws Exception {
        regression();
        // The default template yields an exportId; the downloaded .docx is read with POI and must
        // name the algorithm, the r2 metric and city:a, with no "{{" placeholder left unfilled.
        String exportId = json("POST", t(regression) + "models/" + linearModel + "/generate-documentation-from-default-template", null).get("exportId").getAsString();
        byte[] docx = BackendHarness.download(P + "models/lab/documentations/" + exportId, adminKey());
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docx)); XWPFWordExtractor ex = new XWPFWordExtractor(doc)) {
            String text = ex.getText();
            assertTrue(text.contains("LINEAR_REGRESSION") && text.contains("r2") && text.contains("city:a"), text);
            assertFalse(text.contains("{{"), text);
        }
        // The generated document is uploaded again as the custom template and must also yield an
        // exportId.
        JsonObject custom = ok(BackendHarness.callMultipart(t(regression) + "models/" + linearModel + "/generate-documentation-from-custom-template",
                adminKey(), "t.docx", docx)).json();
        assertNotNull(custom.get("exportId"));
        assertEquals(404, call("GET", P + "models/lab/documentations/nope", adminKey(), null).status());
    }
}
