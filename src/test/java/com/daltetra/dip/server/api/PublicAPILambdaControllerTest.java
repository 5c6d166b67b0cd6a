/*
 * Exercises the public API for API services in project APISVC: services and their endpoints,
 * packages, publishing and deployer settings. Setup points the ML kernel command at a Python
 * script, uploads datasets rows and cities, trains a prediction task on rows, deploys its
 * linear-regression model to the flow, and creates service svc with a Python-function, a
 * dataset-lookup and a prediction endpoint. The saved model id sm and service svc are shared by
 * all tests, and the tests that create packages use distinct ids such as v1, v-del and v-pub.
 * setDeployer changes global settings, and its caller restores LOCAL in a finally block.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.ApplicationConfigurator;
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
import com.google.gson.JsonParser;

public class PublicAPILambdaControllerTest {
    static final String PK = "APISVC";
    static final String P = "/publicapi/projects/" + PK + "/";
    /**
     * For example, A + "svc" is "/publicapi/projects/APISVC/apiservices/svc".
     */
    static final String A = P + "apiservices/";
    static String readerKey;
    /**
     * Saved model id returned by deployToFlow; endpoint lin refers to it and the package checks
     * expect "APISVC." + sm.
     */
    static String sm;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("apisvc-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = PK;
        p.name = PK;
        p.permissions.add(BackendHarness.item("apisvc-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        // The kernel command is changed inside a write transaction that is then committed.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            GeneralSettingsDAO dao = SpringUtils.getBean(GeneralSettingsDAO.class);
            GeneralSettingsDAO.GeneralSettings gs = dao.read();
            gs.mlKernelCommand = "python3 " + new File("../stubs/ml_kernel.py").getAbsolutePath();
            dao.save(gs);
            t.commit("ML kernel");
        }
        // y = 2x + 1, and the cities to look up
        StringBuilder rows = new StringBuilder("x,y\n");
        // x runs from 0 to 19 with y = 2x + 1, so x = 3 gives y = 7.
        for (int i = 0; i < 20; i++) rows.append(i).append(',').append(2 * i + 1).append('\n');
        upload("rows", rows.toString(), "{\"columns\":[{\"name\":\"x\",\"type\":\"double\"},{\"name\":\"y\",\"type\":\"double\"}]}");
        upload("cities", "city,pop\nParis,2100000\nLyon,520000\n", "{\"columns\":[{\"name\":\"city\",\"type\":\"string\"},{\"name\":\"pop\",\"type\":\"bigint\"}]}");
        String lab = P + "models/lab/";
        // Creates a prediction task on rows with target y; the reply's analysisId and mlTaskId
        // form the task path t, lab/<analysisId>/<mlTaskId>/.
        JsonObject task = json("POST", lab, "{\"inputDataset\":\"rows\",\"taskType\":\"PREDICTION\",\"backendType\":\"PY_MEMORY\",\"guessPolicy\":\"DEFAULT\",\"targetVariable\":\"y\"}");
        String t = lab + task.get("analysisId").getAsString() + "/" + task.get("mlTaskId").getAsString() + "/";
        json("POST", t + "train", null);
        // A status read while a model's train info is being written may fail: read it again
        BackendHarness.Response st;
        do {
            Thread.sleep(100);
            st = call("GET", t + "status", adminKey(), null);
        } while (st.status() != 200 || st.json().get("training").getAsBoolean());
        JsonObject status = st.json();
        String model = null;
        // Picks the LINEAR_REGRESSION model among those trained; if several match, the last one is
        // kept.
        for (JsonElement e : status.getAsJsonArray("fullModelIds")) {
            if (e.getAsJsonObject().get("algorithm").getAsString().equals("LINEAR_REGRESSION")) model = e.getAsJsonObject().get("id").getAsString();
        }
        // Deploys that model under the name Lin, with rows as its training dataset.
        sm = json("POST", t + "models/" + model + "/actions/deployToFlow", "{\"trainDatasetRef\":\"rows\",\"modelName\":\"Lin\"}").get("savedModelId").getAsString();

        // A POST with no body creates service svc; its settings are then read, their endpoints
        // replaced and the whole object written back.
        ok(call("POST", A + "svc", adminKey(), null));
        JsonObject svc = json("GET", A + "svc/settings", null);
        JsonArray eps = new JsonArray();
        // Endpoint add runs the Python function add, and its test query sends a = 1, b = 2.
        eps.add(JsonParser.parseString("{\"id\":\"add\",\"type\":\"PY_FUNCTION\",\"userFunctionName\":\"add\",\"code\":\"def add(a, b):\\n    return a + b\\n\","
                + "\"testQueries\":[{\"name\":\"q\",\"q\":{\"a\":1,\"b\":2}}]}"));
        // Endpoint city looks up cities by matching query field town against column city and
        // returns pop under the name population.
        eps.add(JsonParser.parseString("{\"id\":\"city\",\"type\":\"DATASETS_LOOKUP\",\"lookups\":[{\"datasetRef\":\"cities\","
                + "\"on\":[{\"queryName\":\"town\",\"column\":\"city\"}],\"columnsMapping\":{\"pop\":\"population\"}}]}"));
        // Endpoint lin predicts with saved model sm; the OpenAPI doc is JSON inside a JSON string
        // inside Java, hence the double escaping, and its path is what the swagger.json check
        // looks for.
        eps.add(JsonParser.parseString("{\"id\":\"lin\",\"type\":\"STD_PREDICTION\",\"modelRef\":\"" + sm + "\","
                + "\"openAPI\":{\"enabled\":true,\"doc\":\"{\\\"/public/api/v1/{serviceId}/lin/predict\\\":{\\\"post\\\":{}}}\"}}"));
        svc.add("endpoints", eps);
        ok(call("PUT", A + "svc/settings", adminKey(), svc.toString()));
    }

    static void upload(String name, String csv, String schema) throws Exception {
        // Creates an empty managed inline dataset, uploads the CSV as a file, then sets the
        // schema, in that order.
        ok(call("POST", P + "datasets/managed", adminKey(), "{\"name\":\"" + name + "\",\"creationSettings\":{\"inlineDataset\":true}}"));
        ok(BackendHarness.callMultipart(P + "datasets/" + name + "/uploaded/files", adminKey(), name + ".csv", csv.getBytes(StandardCharsets.UTF_8)));
        ok(call("PUT", P + "datasets/" + name + "/schema", adminKey(), schema));
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    static JsonObject json(String method, String path, String body) throws Exception {
        return ok(call(method, path, adminKey(), body)).json();
    }

    /**
     * Reads each entry into a map from entry name to its content decoded as UTF-8; a repeated name
     * keeps the last content.
     */
    static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> ret = new HashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) ret.put(e.getName(), new String(zis.readAllBytes(), StandardCharsets.UTF_8));
        }
        return ret;
    }

    @Test
    void servicesAreListedWithTheirEndpoints() throws Exception {
        JsonArray list = JSON.parse(ok(call("GET", A, readerKey, null)).body(), JsonArray.class);
        // svc is expected first, with PUBLIC auth and the three endpoints set up in start().
        JsonObject svc = list.get(0).getAsJsonObject();
        assertEquals("svc", svc.get("id").getAsString());
        assertEquals("PUBLIC", svc.get("authMethod").getAsString());
        assertEquals(3, svc.getAsJsonArray("endpoints").size());
    }

    @Test
    void aPackageHoldsTheServiceItsModelAndItsDataAndTagsTheProject() throws Exception {
        // Package v1 gets release notes "first", which the summary returns; the archive is then
        // downloaded with the reader's key.
        ok(call("POST", A + "svc/packages/v1?releaseNotes=first", adminKey(), null));
        Map<String, String> zip = unzip(BackendHarness.download(A + "svc/packages/v1/archive", readerKey));

        JsonObject config = JsonParser.parseString(zip.get("config.json")).getAsJsonObject();
        assertEquals(3, config.getAsJsonArray("endpoints").size(), zip.get("config.json"));
        // Model ids in the package are qualified by project, as "APISVC." + sm.
        assertEquals(PK + "." + sm, config.getAsJsonArray("stdModels").get(0).getAsJsonObject().get("id").getAsString());
        // The cities dataset is bundled into the package.
        assertEquals("BUNDLED_TOCONNECTION", config.getAsJsonArray("datasetResources").get(0).getAsJsonObject().get("packagingType").getAsString());
        assertTrue(config.get("hasOpenAPIDoc").getAsBoolean());
        assertEquals("v1", JsonParser.parseString(zip.get("tag.json")).getAsJsonObject().get("generationId").getAsString());
        assertTrue(zip.containsKey("design-permissions.json"));
        assertTrue(zip.get("swagger.json").contains("/public/api/v1/svc/lin/predict"));
        // Endpoint code is stored as its own file under endpoint-<id>/.
        assertEquals("def add(a, b):\n    return a + b\n", zip.get("endpoint-add/code.py"));
        assertTrue(zip.get("testqueries-add.json").contains("\"a\": 1"));
        assertTrue(zip.containsKey("models/" + PK + "." + sm + "/model.json"));
        assertTrue(zip.containsKey("variables_context.json"));
        // Bundled dataset data is tab-separated with a header row, under
        // datasets/<project>.<dataset>/.
        assertEquals("city\tpop\nParis\t2100000\nLyon\t520000\n", zip.get("datasets/" + PK + ".cities/out-s0.csv"));

        JsonObject summary = json("GET", A + "svc/packages/v1/summary", null);
        assertEquals("first", summary.get("releaseNotes").getAsString());
        // Creating a package also tags the project's git repository with
        // dss-api-<project>-<service>-<package>.
        assertTrue(ok(call("GET", P + "git/tags", adminKey(), null)).body().contains("dss-api-" + PK + "-svc-v1"));
    }

    @Test
    void packagesAreListedAndDeleted() throws Exception {
        ok(call("POST", A + "svc/packages/v-del", adminKey(), null));
        assertTrue(ok(call("GET", A + "svc/packages", readerKey, null)).body().contains("\"id\":\"v-del\""));
        // A package id is never reused while the package is there
        assertEquals(400, call("POST", A + "svc/packages/v-del", adminKey(), null).status());
        ok(call("DELETE", A + "svc/packages/v-del", adminKey(), null));
        assertFalse(ok(call("GET", A + "svc/packages", readerKey, null)).body().contains("v-del"));
        // A second delete of the same package gives 404.
        assertEquals(404, call("DELETE", A + "svc/packages/v-del", adminKey(), null).status());
    }

    @Test
    void aPackageIsPublishedToTheLocalDeployer() throws Exception {
        ok(call("POST", A + "svc/packages/v-pub", adminKey(), null));
        ok(call("POST", A + "svc/packages/v-pub/publish?publishedServiceId=pubsvc", adminKey(), null));
        // Local publishing writes the archive as <package>.zip under
        // api-deployer/published-services/<publishedServiceId>.
        assertTrue(ApplicationConfigurator.getFile("api-deployer", "published-services", "pubsvc", "v-pub.zip").isFile());
        // A version is published once
        assertEquals(400, call("POST", A + "svc/packages/v-pub/publish?publishedServiceId=pubsvc", adminKey(), null).status());
    }

    /**
     * Sets the deployer mode and points the client at this node's own base URL with the admin key,
     * so REMOTE mode publishes to this same backend.
     */
    public static void setDeployer(GeneralSettingsDAO.DeployerMode mode) {
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            GeneralSettingsDAO dao = SpringUtils.getBean(GeneralSettingsDAO.class);
            GeneralSettingsDAO.GeneralSettings gs = dao.read();
            gs.deployerClientSettings.mode = mode;
            gs.deployerClientSettings.nodeUrl = BackendHarness.baseUrl();
            gs.deployerClientSettings.apiKey = adminKey();
            dao.save(gs);
            t.commit("Deployer " + mode);
        }
    }

    @Test
    void unknownPackageAndRemoteDeployerRefusal() throws Exception {
        BackendHarness.Response unknown = call("GET", A + "svc/packages/nope/summary", adminKey(), null);
        assertEquals(404, unknown.status());
        // The 404 body must not contain "apinode-packages".
        assertFalse(unknown.body().contains("apinode-packages"), unknown.body());
        ok(call("POST", A + "svc/packages/v-remote", adminKey(), null));
        // This node as a remote deployer refuses the version (no licence): its 403 is passed on
        setDeployer(GeneralSettingsDAO.DeployerMode.REMOTE);
        // LOCAL is restored in finally, so a failed assert does not leave later tests publishing
        // remotely.
        try {
            assertEquals(403, call("POST", A + "svc/packages/v-remote/publish", adminKey(), null).status());
        } finally {
            setDeployer(GeneralSettingsDAO.DeployerMode.LOCAL);
        }
    }

    @Test
    void idsReadersAndUnknownServices() throws Exception {
        // Package ids: letters, digits, '.', '-' and '_', not starting with a dot
        assertTrue(call("POST", A + "svc/packages/.hidden", adminKey(), null).body().contains("ERR_API_SERVICE_PACKAGE_INVALID_ID"));
        // A service id containing a space is refused.
        assertEquals(400, call("POST", A + "bad%20id", adminKey(), null).status());
        // The reader can neither create packages nor change service settings.
        assertEquals(403, call("POST", A + "svc/packages/v-reader", readerKey, null).status());
        assertEquals(403, call("PUT", A + "svc/settings", readerKey, "{}").status());
        // Settings of an unknown service give 404.
        assertEquals(404, call("GET", A + "nosuch/settings", adminKey(), null).status());
    }
}
