/*
 * Tests the API deployer's public REST routes and the scenario steps that feed it, against one
 * Python API-node process launched for the class. The start method builds the shared state every
 * test reads. It creates a user with a key but no rights on APID, then project APID, then service
 * calc saved, packaged as v1 and published. Last it writes infra static1 and deployment adep as
 * JSON files under the deployer's config folder, pointing at the node's port. Some tests change
 * that shared state: they add deployment adep2, update adep again and add package v2. The ok and
 * array helpers wrap HTTP calls with a 200 check, and runScenario drives scenario runs through the
 * trigger service, then polls until they end.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.BackendHarness.callMultipart;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.lambda.mgmt.LambdaServicesDAO;
import com.daltetra.dip.lambda.mgmt.PackagesMgmtServiceImpl;
import com.daltetra.dip.lambda.mgmt.PackagesService;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The API deployer onto a static infra of one API node, the API-node stand-in (stubs/apinode_stub.py,
 * started here); the infra and the deployment are stored as the deployer writes them and read as a fresh
 * start finds them: the class runs first in the test JVM, before any test makes such objects in-process.
 * Also the deployer steps of scenarios, run in-process behind the trigger's check.
 */
@Order(1)
public class PublicAPIAPIDeployerControllerTest {
    /**
     * Base path of every deployer route called here; each call goes through BackendHarness with a
     * user's API key.
     */
    static final String AD = "/publicapi/api-deployer";
    /**
     * Service definition parsed into a LambdaService in start. It has one Python endpoint, add,
     * returning a * 10 + b, and one stored test query with a=4 and b=2, whose expected answer is 4
     * * 10 + 2 = 42.
     */
    static final String SVC = "{\"projectKey\":\"APID\",\"id\":\"calc\",\"name\":\"calc\",\"endpoints\":[{\"id\":\"add\",\"type\":\"PY_FUNCTION\","
            + "\"userFunctionName\":\"add\",\"code\":\"def add(a, b):\\n    return a * 10 + b\\n\",\"testQueries\":[{\"name\":\"t\",\"q\":{\"a\":4,\"b\":2}}]}]}";
    /**
     * Node process launched by start and ended by stop; stop checks for null because start can
     * fail before the process exists.
     */
    static Process apiNode;
    /**
     * Key of a user who has no rights on project APID, used to check refusals.
     */
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        // Started first, since every later step relies on its HTTP calls or its Spring beans.
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("ad-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = "APID";
        p.name = "API";
        p.owner = "admin";
        BackendHarness.createProject(p);
        int port;
        // A socket on port 0 makes the OS pick a free port; the try closes the socket again so the
        // node process can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        apiNode = startAPINode(port);
        DSSAuthCtx admin = admin();
        LambdaService svc = JSON.parse(SVC, LambdaService.class);
        // The service is saved in a write transaction opened as admin and is stored once commit
        // runs; packaging below reads it.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(admin)) {
            SpringUtils.getBean(LambdaServicesDAO.class).save(svc);
            t.commit("Test service");
        }
        // Package v1 is generated and then published, so the deployer already lists calc with one
        // version before any test runs.
        makePackage(svc, "v1", admin);
        SpringUtils.getBean(PackagesService.class).publish_NT(admin, "APID", "calc", "v1", null);
        // The parent folders are created first, because Files.writeString fails when the target's
        // folder does not exist.
        File dir = ApplicationConfigurator.getFile("config", "api-deployer");
        new File(dir, "infras").mkdirs();
        new File(dir, "deployments").mkdirs();
        // Infra static1 lists one node at the chosen port with admin key node-admin, the same key
        // startAPINode writes into the node's server.json. Its stage, Production, is what
        // readsTheStoredInfraAndDeployment reads back.
        Files.writeString(new File(dir, "infras/static1.json").toPath(), "{\"apiNodes\":[{\"url\":\"http://localhost:" + port
                + "\",\"adminAPIKey\":\"node-admin\"}],\"type\":\"STATIC\",\"id\":\"static1\",\"stage\":\"Production\",\"owner\":\"admin\"}");
        // Deployment adep serves calc on static1 with a single generation, v1, taking all traffic
        // (proba 1.0).
        Files.writeString(new File(dir, "deployments/adep.json").toPath(), "{\"publishedServiceId\":\"calc\",\"generationsMapping\":{\"mode\":"
                + "\"SINGLE_GENERATION\",\"entries\":[{\"generation\":\"v1\",\"proba\":1.0}]},\"type\":\"API_SERVICE\",\"id\":\"adep\",\"infraId\":\"static1\"}");
    }

    @AfterAll
    static void stop() {
        // Only the process is ended; the temporary home folder made by startAPINode is kept.
        if (apiNode != null) apiNode.destroy();
    }

    /** Starts the API-node stand-in on that port, with the admin key {@code node-admin}, and waits for it. */
    public static Process startAPINode(int port) throws Exception {
        // Each call gets a fresh temporary home holding config/server.json with the node's admin
        // key; its path is passed to the script as DKU_LAMBDA_HOME.
        File home = Files.createTempDirectory("apinode").toFile();
        new File(home, "config").mkdirs();
        Files.writeString(new File(home, "config/server.json").toPath(), "{\"adminAPIKeys\":[\"node-admin\"]}");
        // The script path is built from the parent of the working directory, so the tests must run
        // from a folder whose parent holds stubs/apinode_stub.py.
        ProcessBuilder pb = new ProcessBuilder("python3", new File(System.getProperty("user.dir"), "../stubs/apinode_stub.py").getAbsolutePath());
        pb.environment().put("DKU_APIMAIN_PORT", String.valueOf(port));
        pb.environment().put("DKU_LAMBDA_HOME", home.getAbsolutePath());
        // Standard output and error are merged into node.log inside the home folder, where the
        // node's messages can be read after a failed run.
        Process ret = pb.redirectErrorStream(true).redirectOutput(new File(home, "node.log")).start();
        // Blocks until the node answers its ping with 200.
        waitPing("http://localhost:" + port);
        return ret;
    }

    /**
     * Sends POST to /public/api/v1/ping up to 100 times and returns on the first 200. Only a
     * connection failure (IOException) sleeps 100 ms before the next try; a reply with any other
     * status is retried at once. A node that never listens therefore fails after about 10 s of
     * sleeping, with AssertionError.
     */
    static void waitPing(String url) throws Exception {
        HttpClient c = HttpClient.newHttpClient();
        for (int i = 0; i < 100; i++) {
            try {
                if (c.send(HttpRequest.newBuilder(URI.create(url + "/public/api/v1/ping")).POST(HttpRequest.BodyPublishers.noBody()).build(),
                        HttpResponse.BodyHandlers.ofString()).statusCode() == 200) return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("API node did not start");
    }

    /**
     * The admin user is looked up inside a read transaction, which closes before the auth context
     * is returned.
     */
    public static DSSAuthCtx admin() {
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
            return DSSAuthCtx.forUserLogin(SpringUtils.getBean(UsersDAO.class).getOrNull("admin"));
        }
    }

    /**
     * Generates package id of svc into the folder PackagesService makes for APID/calc/id.
     * Generation starts inside a read transaction and returns a future; the wait runs after that
     * transaction has closed. The assertion fails, with the future's JSON as message, when the
     * result is null or holds any fatal message.
     */
    static void makePackage(LambdaService svc, String id, DSSAuthCtx admin) throws Exception {
        File dir = SpringUtils.getBean(PackagesService.class).mkdir("APID", "calc", id);
        FutureResponse<InfoMessage.InfoMessages> fr;
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            fr = SpringUtils.getBean(PackagesMgmtServiceImpl.class).startGeneratingPackage(dir, "APID", svc, new ArrayList<>(), admin, false);
        }
        fr = SpringUtils.getBean(FutureService.class).waitForFinalResponse(fr);
        assertTrue(fr.result != null && !fr.result.anyFatal(), JSON.json(fr));
    }

    /**
     * Fails with the response body as message unless the status is 200, and returns the response
     * so calls can be chained.
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /**
     * Parses a checked 200 body as a JSON array; a body of any other JSON type throws.
     */
    static JsonArray array(BackendHarness.Response r) {
        return JsonParser.parseString(ok(r).body()).getAsJsonArray();
    }

    @Test
    void listsPublishedServicesAndTheirVersions() throws Exception {
        // A substring test on the serialized array, so other listed services do not matter.
        assertTrue(array(call("GET", AD + "/services", adminKey(), null)).toString().contains("\"id\":\"calc\""));
        // The first package listed for calc must be v1, the one start built.
        assertEquals("v1", ok(call("GET", AD + "/services/calc", adminKey(), null)).json().getAsJsonArray("packages").get(0).getAsJsonObject()
                .get("id").getAsString());
        // Downloading version v1 must yield at least one byte.
        assertTrue(BackendHarness.download(AD + "/services/calc/versions/v1", adminKey()).length > 0);
        // The third stage in the list (index 2) must be Production, the stage set on static1.
        assertEquals("Production", array(call("GET", AD + "/stages", adminKey(), null)).get(2).getAsJsonObject().get("id").getAsString());
    }

    @Test
    void readsTheStoredInfraAndDeployment() throws Exception {
        // Both reads return the files written in start rather than objects created through the
        // API.
        assertEquals("Production", ok(call("GET", AD + "/infras/static1/settings", adminKey(), null)).json().get("stage").getAsString());
        assertEquals("calc", ok(call("GET", AD + "/deployments/adep/settings", adminKey(), null)).json().get("publishedServiceId").getAsString());
    }

    @Test
    void createsADeploymentWithNoLicenceCheck() throws Exception {
        // Creating a deployment answers 200, while the creations in
        // creatingServicesInfrasAndVersionsNeedsTheLicence are refused. The new deployment's
        // settings then name infra static1.
        ok(call("POST", AD + "/deployments", adminKey(), "{\"deploymentId\":\"adep2\",\"publishedServiceId\":\"calc\",\"infraId\":\"static1\",\"version\":\"v1\"}"));
        assertEquals("static1", ok(call("GET", AD + "/deployments/adep2/settings", adminKey(), null)).json().get("infraId").getAsString());
    }

    @Test
    void deploysOntoTheAPINodeAndQueriesThroughTheDeployer() throws Exception {
        // With synchronous true, the call returns only once the update has run, so the status read
        // next reflects it; the returned result's error flag must be false.
        JsonObject fr = ok(call("POST", AD + "/deployments/adep/actions/update", adminKey(), "{\"synchronous\":true}")).json();
        assertEquals(false, fr.getAsJsonObject("result").get("error").getAsBoolean(), fr.toString());
        JsonObject status = ok(call("GET", AD + "/deployments/adep/status", adminKey(), null)).json();
        assertEquals("HEALTHY", status.get("health").getAsString(), status.toString());
        assertEquals("add", status.getAsJsonArray("endpoints").get(0).getAsJsonObject().get("id").getAsString());

        // Runs the test query stored with the service: a=4 and b=2 through a * 10 + b gives 42.
        JsonObject tq = ok(call("POST", AD + "/deployments/adep/actions/run-test-queries", adminKey(), null)).json();
        assertEquals(42, tq.getAsJsonArray("responses").get(0).getAsJsonObject().getAsJsonObject("response").get("response").getAsInt(), tq.toString());
        // The queries JSON travels in the query string, so it is URL-encoded. Here a=1 and b=5
        // give 1 * 10 + 5 = 15.
        String queries = URLEncoder.encode("[{\"q\":{\"a\":1,\"b\":5}}]", StandardCharsets.UTF_8);
        JsonObject rq = ok(call("POST", AD + "/deployments/adep/actions/run-queries?endpointId=add&queries=" + queries, adminKey(), null)).json();
        assertEquals(15, rq.getAsJsonArray("responses").get(0).getAsJsonObject().getAsJsonObject("response").get("response").getAsInt());
        // adep's add endpoint must appear in the admin's list of endpoints queryable through the
        // deployer, while an unknown endpoint id answers 404.
        assertTrue(array(call("GET", AD + "/endpoints-queryable-through-deployer", adminKey(), null)).toString()
                .contains("{\"deploymentId\":\"adep\",\"endpointId\":\"add\""));
        assertEquals(404, call("GET", AD + "/endpoint-queryable-through-deployer?deploymentId=adep&endpointId=nope", adminKey(), null).status());
    }

    @Test
    void keepsTheUpdateHistoryNewestFirst() throws Exception {
        // The history size is read first because other tests may also update adep; exactly one
        // more entry is expected after this update.
        int before = array(call("GET", AD + "/deployments/adep/update", adminKey(), null)).size();
        ok(call("POST", AD + "/deployments/adep/actions/update", adminKey(), "{\"synchronous\":true}"));
        JsonArray heads = array(call("GET", AD + "/deployments/adep/update", adminKey(), null));
        assertEquals(before + 1, heads.size());
        // The newest entry sits at index 0: its timestamp must equal last-update's. That timestamp
        // is then the key for fetching the full entry, whose report names service calc.
        long ts = heads.get(0).getAsJsonObject().get("timestamp").getAsLong();
        assertEquals(ts, ok(call("GET", AD + "/deployments/adep/last-update", adminKey(), null)).json().get("timestamp").getAsLong());
        JsonObject full = ok(call("GET", AD + "/deployments/adep/update/" + ts, adminKey(), null)).json();
        assertEquals("calc", full.getAsJsonObject("report").get("serviceId").getAsString());
    }

    @Test
    void creatingServicesInfrasAndVersionsNeedsTheLicence() throws Exception {
        // All three calls are made before the loop runs, and each must be refused with 403 and the
        // licence message. The upload sends a one-byte p.zip that is not a valid archive, yet the
        // licence message is still what comes back.
        for (BackendHarness.Response r : new BackendHarness.Response[] {
                call("POST", AD + "/infras", adminKey(), "{\"id\":\"static2\",\"stage\":\"Test\"}"),
                call("POST", AD + "/services", adminKey(), "{\"publishedServiceId\":\"other\"}"),
                callMultipart(AD + "/services/calc/versions", adminKey(), "p.zip", new byte[] {1})}) {
            assertEquals(403, r.status(), r.body());
            assertEquals("API Deployer is not available in your license", r.json().get("message").getAsString());
        }
    }

    @Test
    void readersOfNothingAreRefusedAndUnknownDeploymentsAreNotFound() throws Exception {
        // readerKey's user has no rights on APID, so reading settings and running test queries get
        // 403. The queryable-endpoints list instead answers 200 with an empty array.
        assertEquals(403, call("GET", AD + "/deployments/adep/settings", readerKey, null).status());
        assertEquals(403, call("POST", AD + "/deployments/adep/actions/run-test-queries", readerKey, null).status());
        assertEquals(0, array(call("GET", AD + "/endpoints-queryable-through-deployer", readerKey, null)).size());
        // An unknown deployment id answers 404 even for the admin.
        assertEquals(404, call("GET", AD + "/deployments/nope/status", adminKey(), null).status());
    }

    /** Starts a run of a new scenario of these steps as the trigger service does once its licence check passed. */
    static JsonObject runScenario(String id, String steps) throws Exception {
        // steps is inserted into the body as raw text, so it must already be a JSON array.
        ok(call("POST", "/publicapi/projects/APID/scenarios/", adminKey(), "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"params\":{\"steps\":" + steps + "}}"));
        Scenario s;
        DSSAuthCtx admin = admin();
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            // The scenario is loaded inside a read transaction, which closes before the run
            // starts.
            s = SpringUtils.getBean(ScenariosService.class).getMandatoryUnsafe("APID", id);
        }
        // The runId of the returned TriggerFire identifies the run under trigger id manual in the
        // polling query below.
        TriggerFire fire = SpringUtils.getBean(ScenariosTriggerService.class).manualRun(admin, s, "test", new JsonObject());
        // Polls up to 600 times, sleeping 100 ms between polls, so about a minute in all. A run is
        // over once its end field is nonzero, and the whole run JSON, outcome included, is
        // returned.
        for (int i = 0; i < 600; i++) {
            JsonObject r = ok(call("GET", "/publicapi/projects/APID/scenarios/" + id + "/get-run-for-trigger?triggerId=manual&triggerRunId=" + fire.runId,
                    adminKey(), null)).json();
            if (r.get("end").getAsLong() != 0) return r;
            Thread.sleep(100);
        }
        throw new AssertionError("Run did not end");
    }

    @Test
    void stepsMakeAndPublishAPackageAndABundleThenUpdateTheDeployment() throws Exception {
        // Three steps run in order: p builds package v2 of calc and publishes it to the deployer,
        // u updates adep to version v2, and b builds bundle b1 and publishes it on the project
        // deployer.
        JsonObject run = runScenario("DEPLOYSTEPS", "[{\"id\":\"p\",\"type\":\"prepare_lambda_package\",\"params\":{\"serviceId\":\"calc\",\"packageId\":\"v2\","
                + "\"publishToAPIDeployer\":true}},{\"id\":\"u\",\"type\":\"update_apideployer_deployment\",\"params\":{\"deploymentId\":\"adep\","
                + "\"newVersionId\":\"v2\"}},{\"id\":\"b\",\"type\":\"prepare_bundle\",\"params\":{\"bundleId\":\"b1\",\"publishOnDeployer\":true}}]");
        assertEquals("SUCCESS", run.get("outcome").getAsString(), run.toString());
        // calc then has two packages, v1 from start and v2 from step p.
        assertEquals(2, ok(call("GET", AD + "/services/calc", adminKey(), null)).json().getAsJsonArray("packages").size());
        // The last update of adep lists v2 alone.
        assertEquals("[\"v2\"]", ok(call("GET", AD + "/deployments/adep/last-update", adminKey(), null)).json().getAsJsonArray("versions").toString());
        assertEquals("b1", ok(call("GET", "/publicapi/project-deployer/projects/APID", adminKey(), null)).json().getAsJsonArray("packages")
                .get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    void aTransmogrifiedBundleIdSkipsTheIdOfAFailedBundle() throws Exception {
        // A folder for bundle tb holding a FAILED bundle.json is written first, so the id tb is
        // taken by a failed bundle when the step asks for tb with transmogrify true. The run must
        // still succeed, and bundle tb2 must be BUILT.
        File failed = ApplicationConfigurator.getFile("prepared_bundles", "APID", "tb");
        failed.mkdirs();
        Files.writeString(new File(failed, "bundle.json").toPath(), "{\"bundleId\":\"tb\",\"state\":\"FAILED\"}");
        JsonObject run = runScenario("TRANSMOG", "[{\"id\":\"b\",\"type\":\"prepare_bundle\",\"params\":{\"bundleId\":\"tb\",\"transmogrify\":true}}]");
        assertEquals("SUCCESS", run.get("outcome").getAsString(), run.toString());
        assertEquals("BUILT", ok(call("GET", "/publicapi/projects/APID/bundles/exported/tb2", adminKey(), null)).json().get("state").getAsString());
    }

    @Test
    void thePackageStepFailsOnAnUnknownService() throws Exception {
        // Service nope was never saved, so the package step fails and the scenario's outcome is
        // FAILED.
        JsonObject run = runScenario("BADPKG", "[{\"id\":\"p\",\"type\":\"prepare_lambda_package\",\"params\":{\"serviceId\":\"nope\",\"packageId\":\"x\"}}]");
        assertEquals("FAILED", run.get("outcome").getAsString(), run.toString());
    }
}
