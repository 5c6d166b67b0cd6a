/*
 * Runs one API service with three endpoints on the project's dev server and plays a test query
 * against each: a Python function, a dataset lookup, and a prediction from a trained linear model.
 * start appends the dev-server host to dip.properties, trains and deploys the model, and uploads
 * the lookup dataset. It then creates service svc and saves it with its endpoints. The tests
 * deploy, query and stop it, and also check missing services and deploy rights. stop deletes the
 * dev server after all tests, and LambdaMonitoringWizardControllerTest reuses several of these
 * static helpers.
 */
package com.daltetra.dip.server.lambda;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.lambda.mgmt.devserver.LambdaDevServerKernel;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Runs with DSS_DEV set and DKULAMBDABIN naming stubs/apinode_stub.py (the build sets both), once the services
 * controller and the packager are in the build.
 */
@EnabledIf("servicesControllerBuilt")
class LambdaDevServerControllerTest {
    static final String PK = "DEVSRV";
    static final String P = "/publicapi/projects/" + PK + "/";
    static final String L = "/api/lambda-services/";
    static String readerKey;
    static String sm;

    static boolean servicesControllerBuilt() {
        try {
            Class.forName("com.daltetra.dip.server.lambda.LambdaServicesController");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        // The leading newline keeps the host line from joining the file's last property.
        // touchProperties is then called so the running backend picks up the change.
        Files.writeString(ApplicationConfigurator.getFile("config", "dip.properties").toPath(),
                "\n" + LambdaDevServerKernel.HOST_KEY + "=localhost\n", StandardOpenOption.APPEND);
        ApplicationConfigurator.touchProperties();
        readerKey = BackendHarness.createUserWithKey("devsrv-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = PK;
        p.name = PK;
        p.permissions.add(BackendHarness.item("devsrv-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        // sm holds the saved model id, which the STD_PREDICTION endpoint names as its modelRef.
        sm = trainLinearModel(PK);
        upload(PK, "cities", "city,pop\nParis,2100000\nLyon,520000\n", "{\"columns\":[{\"name\":\"city\",\"type\":\"string\"},{\"name\":\"pop\",\"type\":\"bigint\"}]}");
        ok(call("POST", L + "create?projectKey=" + PK + "&id=svc", adminKey(), null));
        // The service is read back after create and edited in place, so the fields the backend
        // filled in are kept when it is saved.
        JsonObject svc = json("GET", L + "get-summary?projectKey=" + PK + "&id=svc", null).getAsJsonObject("object");
        JsonArray eps = new JsonArray();
        // add returns a * 10 + b rather than a sum, so the result shows the argument order. a = 4
        // and b = 7 give 47; swapped, they would give 74.
        eps.add(JsonParser.parseString("{\"id\":\"add\",\"type\":\"PY_FUNCTION\",\"userFunctionName\":\"add\",\"code\":\"def add(a, b):\\n    return a * 10 + b\\n\"}"));
        // Matches the query field town against column city of cities and returns column pop
        // renamed to population.
        eps.add(JsonParser.parseString("{\"id\":\"city\",\"type\":\"DATASETS_LOOKUP\",\"lookups\":[{\"datasetRef\":\"cities\","
                + "\"on\":[{\"queryName\":\"town\",\"column\":\"city\"}],\"columnsMapping\":{\"pop\":\"population\"}}]}"));
        eps.add(JsonParser.parseString("{\"id\":\"lin\",\"type\":\"STD_PREDICTION\",\"modelRef\":\"" + sm + "\"}"));
        svc.add("endpoints", eps);
        // The whole service JSON travels URL-encoded in the service query parameter, not in the
        // body.
        ok(call("POST", L + "save?projectKey=" + PK + "&service=" + enc(svc.toString()), adminKey(), null));
    }

    @AfterAll
    static void stop() throws Exception {
        // The response is not checked, so the delete runs even when no dev server is running.
        call("DELETE", "/api/lambda-devserver?projectKey=" + PK, adminKey(), null);
    }

    /** A linear model y = 3x - 2 of the project, trained by the ML kernel stand-in and deployed to its flow; answers its id. */
    static String trainLinearModel(String pk) throws Exception {
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            GeneralSettingsDAO dao = SpringUtils.getBean(GeneralSettingsDAO.class);
            GeneralSettingsDAO.GeneralSettings gs = dao.read();
            // The ML kernel command is python3 with stubs/ml_kernel.py, resolved against the
            // working directory. It is committed before any training starts.
            gs.mlKernelCommand = "python3 " + new File("../stubs/ml_kernel.py").getAbsolutePath();
            dao.save(gs);
            t.commit("ML kernel");
        }
        StringBuilder rows = new StringBuilder("x,y\n");
        // Twenty rows that follow y = 3x - 2 exactly, for x from 0 to 19. For example, x = 0 gives
        // -2 and x = 19 gives 55.
        for (int i = 0; i < 20; i++) rows.append(i).append(',').append(3 * i - 2).append('\n');
        upload(pk, "rows", rows.toString(), "{\"columns\":[{\"name\":\"x\",\"type\":\"double\"},{\"name\":\"y\",\"type\":\"double\"}]}");
        String lab = "/publicapi/projects/" + pk + "/models/lab/";
        // Creates a prediction task on rows with target y. Its analysisId and mlTaskId build the
        // task path used for train and status.
        JsonObject task = json("POST", lab, "{\"inputDataset\":\"rows\",\"taskType\":\"PREDICTION\",\"backendType\":\"PY_MEMORY\",\"guessPolicy\":\"DEFAULT\",\"targetVariable\":\"y\"}");
        String t = lab + task.get("analysisId").getAsString() + "/" + task.get("mlTaskId").getAsString() + "/";
        json("POST", t + "train", null);
        JsonObject status;
        // Polls every 100 ms until training is false, with no limit on the number of polls.
        do {
            Thread.sleep(100);
            status = json("GET", t + "status", null);
        } while (status.get("training").getAsBoolean());
        String model = null;
        // Keeps the LINEAR_REGRESSION model among those trained. If several match, the last one
        // wins; if none match, model stays null.
        for (JsonElement e : status.getAsJsonArray("fullModelIds")) {
            if (e.getAsJsonObject().get("algorithm").getAsString().equals("LINEAR_REGRESSION")) model = e.getAsJsonObject().get("id").getAsString();
        }
        // Deploying to the flow under the name Lin answers the saved model id that endpoints
        // reference.
        return json("POST", t + "models/" + model + "/actions/deployToFlow", "{\"trainDatasetRef\":\"rows\",\"modelName\":\"Lin\"}").get("savedModelId").getAsString();
    }

    static void upload(String pk, String name, String csv, String schema) throws Exception {
        String P = "/publicapi/projects/" + pk + "/";
        ok(call("POST", P + "datasets/managed", adminKey(), "{\"name\":\"" + name + "\",\"creationSettings\":{\"inlineDataset\":true}}"));
        // The CSV is uploaded as the file <name>.csv, and the schema is set afterwards to give the
        // columns their types.
        ok(BackendHarness.callMultipart(P + "datasets/" + name + "/uploaded/files", adminKey(), name + ".csv", csv.getBytes(StandardCharsets.UTF_8)));
        ok(call("PUT", P + "datasets/" + name + "/schema", adminKey(), schema));
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Asserts 200, with the body as the failure message, and passes the response through so that
     * calls can be wrapped inline.
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    static JsonObject json(String method, String path, String body) throws Exception {
        return ok(call(method, path, adminKey(), body)).json();
    }

    /** Plays one query on the endpoint and answers the endpoint's answer. */
    static JsonObject play(String endpoint, String testType, String q) throws Exception {
        // Wraps the single query as [{"name":"q1","q":<q>}], where q is raw JSON inserted as it
        // stands. Only the first response is read, and its own status must be 200 on top of the
        // HTTP status that json checks.
        String queries = "[{\"name\":\"q1\",\"q\":" + q + "}]";
        JsonObject r = json("POST", L + "play-test-queries?projectKey=" + PK + "&serviceId=svc&endpointId=" + endpoint
                + "&testType=" + testType + "&queries=" + enc(queries), null).getAsJsonArray("responses").get(0).getAsJsonObject();
        assertEquals(200, r.get("status").getAsInt(), r.toString());
        return r.getAsJsonObject("response");
    }

    @Test
    void devServerRunsEachEndpointThenStops() throws Exception {
        JsonObject dep = json("POST", L + "deploy-to-dev?projectKey=" + PK + "&id=svc", null);
        // The deploy answer may omit error or carry it as JSON null; either one means success.
        assertTrue(dep.get("error") == null || dep.get("error").isJsonNull(), dep.toString());
        assertEquals("RUNNING", dep.getAsJsonObject("devServerState").get("status").getAsString());
        assertEquals("RUNNING", json("GET", "/api/lambda-devserver?projectKey=" + PK, null).get("status").getAsString());

        assertEquals(4 * 10 + 7, play("add", "run", "{\"a\":4,\"b\":7}").get("response").getAsInt());
        // Lyon's pop, 520000, comes back as a string under population.
        assertEquals("520000", play("city", "lookup", "{\"data\":{\"town\":\"Lyon\"}}").getAsJsonObject("data").get("population").getAsString());
        // The prediction for x = 5.5 must be 3 * 5.5 - 2 = 14.5, within 1e-3.
        assertEquals(3 * 5.5 - 2, play("lin", "predict", "{\"features\":{\"x\":5.5}}").getAsJsonObject("result").get("prediction").getAsDouble(), 1e-3);

        // Stopping answers an empty JSON object, and afterwards the status reads STOPPED.
        assertEquals("{}", call("DELETE", "/api/lambda-devserver?projectKey=" + PK, adminKey(), null).body());
        assertEquals("STOPPED", json("GET", "/api/lambda-devserver?projectKey=" + PK, null).get("status").getAsString());
    }

    @Test
    void testQueriesOfAKeyedServiceCarryItsKey() throws Exception {
        ok(call("POST", L + "create?projectKey=" + PK + "&id=keyed", adminKey(), null));
        JsonObject svc = json("GET", L + "get-summary?projectKey=" + PK + "&id=keyed", null).getAsJsonObject("object");
        // A second service that requires API keys and has one query key. Its test query must still
        // answer 200.
        svc.addProperty("authMethod", "API_KEYS");
        svc.getAsJsonObject("authRealm").add("queryKeys", JsonParser.parseString("[{\"id\":\"k\",\"key\":\"secret\"}]"));
        svc.add("endpoints", JsonParser.parseString("[{\"id\":\"add\",\"type\":\"PY_FUNCTION\",\"userFunctionName\":\"add\",\"code\":\"def add(a, b):\\n    return a + b\\n\"}]"));
        ok(call("POST", L + "save?projectKey=" + PK + "&service=" + enc(svc.toString()), adminKey(), null));
        json("POST", L + "deploy-to-dev?projectKey=" + PK + "&id=keyed", null);
        JsonObject r = json("POST", L + "play-test-queries?projectKey=" + PK + "&serviceId=keyed&endpointId=add&testType=run&queries="
                + enc("[{\"name\":\"q1\",\"q\":{\"a\":4,\"b\":7}}]"), null).getAsJsonArray("responses").get(0).getAsJsonObject();
        assertEquals(200, r.get("status").getAsInt(), r.toString());
    }

    @Test
    void unknownServiceIsNotFoundAndReaderMayNotDeploy() throws Exception {
        assertEquals(404, call("POST", L + "deploy-to-dev?projectKey=" + PK + "&id=nosuch", adminKey(), null).status());
        // An unknown service id answers 404 even for the admin. A user with only READ_CONF may not
        // deploy and gets 403.
        assertEquals(403, call("POST", L + "deploy-to-dev?projectKey=" + PK + "&id=svc", readerKey, null).status());
    }
}
