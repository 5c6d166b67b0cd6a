/*
 * Exercises the public project-deployer endpoints against one running backend, driving every
 * request through BackendHarness.call with either the admin key or a key without rights. Setup
 * publishes two bundles of project PDEP, then in a single write transaction registers infra auto1
 * and deployment dep1 of bundle v1. All tests share that state. The update test changes dep1 to
 * v2, so the other tests only check facts that hold whichever bundle dep1 has. Tests assert status
 * codes and read the returned JSON bodies through Gson.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.BackendHarness.callMultipart;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.SingleAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The project deployer of this node; its automation infra is this same node (its public API and
 * admin key), as the bundles tests do. Infras and deployments are made behind the licence check,
 * through the services the controller calls after it.
 */
class PublicAPIProjectDeployerControllerTest {
    /**
     * Base path that every test URL is built on.
     */
    static final String PD = "/publicapi/project-deployer";
    /**
     * Key of a user given no rights on PDEP or dep1; it is used to show refusals and a filtered,
     * empty deployments list.
     */
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("pd-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = "PDEP";
        p.name = "Deployed";
        p.owner = "admin";
        BackendHarness.createProject(p);
        // Each bundle is exported and then published, both as admin. The two bundles give the
        // project listing its size of 2 and let the update test switch dep1 from v1 to v2.
        for (String b : new String[] {"v1", "v2"}) {
            ok(call("PUT", "/publicapi/projects/PDEP/bundles/exported/" + b, adminKey(), null));
            ok(call("POST", "/publicapi/projects/PDEP/bundles/" + b + "/publish", adminKey(), null));
        }
        // The admin context is built first, in its own read transaction, before the write
        // transaction opens.
        DSSAuthCtx admin = admin();
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(admin)) {
            // The node URL and API key are this backend's own, so updating dep1 and generating a
            // personal key on auto1 call back into this same server.
            SpringUtils.getBean(AutomationNodeInfrasService.class).create_Check(new SingleAutomationNodeInfra("auto1", "Production", "admin",
                    BackendHarness.baseUrl(), adminKey(), AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK), admin);
            SpringUtils.getBean(ProjectDeploymentsService.class).create_Check(admin,
                    ProjectDeploymentsService.build("dep1", "PDEP", "auto1", "v1", "PDEP_AUTO", null));
            // The infra and the deployment are committed together, so the HTTP calls in the tests
            // see both of them.
            t.commit("Test infra and deployment");
        }
    }

    /**
     * Looks up the "admin" user inside a read transaction and wraps it as a login context for the
     * service calls in setup.
     */
    static DSSAuthCtx admin() {
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
            return DSSAuthCtx.forUserLogin(SpringUtils.getBean(UsersDAO.class).getOrNull("admin"));
        }
    }

    /**
     * Uses the response body as the failure message, so a server error's text shows up in the test
     * report; it returns the response so calls can be chained.
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    @Test
    void listsPublishedProjectsAndTheirBundles() throws Exception {
        JsonArray projects = JsonParser.parseString(ok(call("GET", PD + "/projects", adminKey(), null)).body()).getAsJsonArray();
        // Matched as a substring of the whole array, so the order and the other fields of the
        // entries don't matter.
        assertTrue(projects.toString().contains("\"id\":\"PDEP\""), projects.toString());
        JsonArray bundles = ok(call("GET", PD + "/projects/PDEP", adminKey(), null)).json().getAsJsonArray("packages");
        assertEquals(2, bundles.size());
        assertEquals("PDEP", ok(call("GET", PD + "/projects/PDEP/settings", adminKey(), null)).json().get("id").getAsString());
        // Only the status is checked; the report's content is not inspected.
        assertEquals(200, call("GET", PD + "/projects/PDEP/bundles/v1/project-standards-report", adminKey(), null).status());
        assertTrue(BackendHarness.download(PD + "/projects/PDEP/bundles/v1", adminKey()).length > 0);
    }

    @Test
    void updatesADeploymentOntoItsAutomationNodeAndKeepsTheHistory() throws Exception {
        // With synchronous set to true, the result comes back in the same response: hasResult must
        // be true and result.error false.
        JsonObject fr = ok(call("POST", PD + "/deployments/dep1/actions/update", adminKey(), "{\"synchronous\":true}")).json();
        assertTrue(fr.get("hasResult").getAsBoolean(), fr.toString());
        assertEquals(false, fr.getAsJsonObject("result").get("error").getAsBoolean(), fr.toString());
        JsonObject status = ok(call("GET", PD + "/deployments/dep1/status", adminKey(), null)).json();
        assertEquals("HEALTHY", status.get("health").getAsString(), status.toString());
        assertEquals("v1", status.getAsJsonObject("nodesStatus").getAsJsonObject("auto1").get("activeBundleId").getAsString());

        // Round-trips the settings: GET, replace the bundle id as text, then PUT back. This relies
        // on the exact compact form "bundleId":"v1". If the spacing differed, the replace would
        // change nothing and the v2 assertions below would fail.
        ok(call("PUT", PD + "/deployments/dep1/settings", adminKey(), ok(call("GET", PD + "/deployments/dep1/settings", adminKey(), null)).body()
                .replace("\"bundleId\":\"v1\"", "\"bundleId\":\"v2\"")));
        ok(call("POST", PD + "/deployments/dep1/actions/update", adminKey(), "{\"synchronous\":true}"));
        // Two updates were run, so the history holds two heads. The first entry's timestamp must
        // equal last-update's, which means the newest update is listed first.
        JsonArray heads = JsonParser.parseString(ok(call("GET", PD + "/deployments/dep1/update", adminKey(), null)).body()).getAsJsonArray();
        assertEquals(2, heads.size());
        long ts = heads.get(0).getAsJsonObject().get("timestamp").getAsLong();
        JsonObject last = ok(call("GET", PD + "/deployments/dep1/last-update", adminKey(), null)).json();
        assertEquals(ts, last.get("timestamp").getAsLong());
        assertEquals("[\"v2\"]", last.getAsJsonArray("versions").toString());
        // The full update record fetched by its timestamp holds the deployment settings used at
        // that time, here bundle v2.
        JsonObject full = ok(call("GET", PD + "/deployments/dep1/update/" + ts, adminKey(), null)).json();
        assertEquals("v2", full.getAsJsonObject("deploymentSettings").get("bundleId").getAsString());
        // No update has timestamp 1, so this lookup returns 404.
        assertEquals(404, call("GET", PD + "/deployments/dep1/update/1", adminKey(), null).status());
        // The update was deployed: the node runs v2.
        status = ok(call("GET", PD + "/deployments/dep1/status", adminKey(), null)).json();
        assertEquals("v2", status.getAsJsonObject("nodesStatus").getAsJsonObject("auto1").get("activeBundleId").getAsString());
    }

    @Test
    void creatingInfrasAndUploadingBundlesNeedTheLicence() throws Exception {
        // Creating an infra is refused with 403 and this exact message; the multipart bundle
        // upload is refused with 403 as well.
        BackendHarness.Response r = call("POST", PD + "/infras", adminKey(), "{\"id\":\"auto2\",\"stage\":\"Test\",\"automationNodeUrl\":\"http://localhost:1\"}");
        assertEquals(403, r.status(), r.body());
        assertEquals("Project Deployer is not available in your license", r.json().get("message").getAsString());
        assertEquals(403, callMultipart(PD + "/projects/bundles", adminKey(), "b.zip", new byte[] {1}).status());
    }

    @Test
    void listsStagesInfrasAndDeployments() throws Exception {
        // The first stage in the stage list must be Development.
        assertEquals("Development", JsonParser.parseString(ok(call("GET", PD + "/stages", adminKey(), null)).body()).getAsJsonArray()
                .get(0).getAsJsonObject().get("id").getAsString());
        JsonArray infras = JsonParser.parseString(ok(call("GET", PD + "/infras", adminKey(), null)).body()).getAsJsonArray();
        // Each infra in the listing embeds the ids of its deployments, here dep1.
        assertTrue(infras.toString().contains("\"deployments\":[\"dep1\"]"), infras.toString());
        // The infra settings return the API key as it was stored at creation, which is the admin
        // key.
        assertEquals(adminKey(), ok(call("GET", PD + "/infras/auto1/settings", adminKey(), null)).json().get("apiKey").getAsString());
        JsonObject light = ok(call("GET", PD + "/deployments/dep1", adminKey(), null)).json();
        assertEquals("auto1", light.getAsJsonObject("infraBasicInfo").get("id").getAsString());
    }

    @Test
    void makesAPersonalKeyOnTheNode() throws Exception {
        // The key is generated on node auto1 for pd-reader. Checking a length over 10 only
        // confirms that some key came back.
        JsonObject key = ok(call("POST", PD + "/infras/auto1/generate-personal-api-key?label=ci&description=d&forUser=pd-reader", adminKey(), null)).json();
        assertEquals("pd-reader", key.get("user").getAsString());
        assertTrue(key.get("key").getAsString().length() > 10);
    }

    @Test
    void readersOfNothingAreRefusedAndUnknownDeploymentsAreNotFound() throws Exception {
        // Without rights on dep1, the reader gets 403 on both read and update, and the listing
        // drops dep1. Whitespace is stripped so that pretty-printing can't break the comparison
        // with [].
        assertEquals(403, call("GET", PD + "/deployments/dep1", readerKey, null).status());
        assertEquals(403, call("POST", PD + "/deployments/dep1/actions/update", readerKey, "{}").status());
        assertEquals("[]", ok(call("GET", PD + "/deployments", readerKey, null)).body().replaceAll("\\s", ""));
        // Even with the admin key, an unknown deployment id gives 404 for both settings and
        // status.
        assertEquals(404, call("GET", PD + "/deployments/nope/settings", adminKey(), null).status());
        assertEquals(404, call("GET", PD + "/deployments/nope/status", adminKey(), null).status());
    }
}
