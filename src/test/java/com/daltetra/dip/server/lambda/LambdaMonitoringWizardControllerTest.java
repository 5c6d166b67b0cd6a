/*
 * Tests the monitoring routes that set up, list and delete monitoring of a deployed prediction
 * endpoint. start builds the whole chain once, in order: two users with read and write project
 * rights, a folder connection as the event-server target, a trained linear model packaged as svc
 * v1 and published, an API node process on a free port, a static infra and the deployment mdep,
 * and a synchronous update that must succeed. The second test switches the deployer mode and
 * disables the event server, restoring both in finally blocks so that shared state survives for
 * other tests.
 */
package com.daltetra.dip.server.lambda;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.server.lambda.LambdaDevServerControllerTest.L;
import static com.daltetra.dip.server.lambda.LambdaDevServerControllerTest.enc;
import static com.daltetra.dip.server.lambda.LambdaDevServerControllerTest.json;
import static com.daltetra.dip.server.lambda.LambdaDevServerControllerTest.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.config.APIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.processors.ConnectionPathTargetProcessorSettings;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.PublicAPIAPIDeployerControllerTest;
import com.daltetra.dip.server.api.PublicAPILambdaControllerTest;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The monitoring of a prediction endpoint deployed onto the API-node stand-in (stubs/apinode_stub.py), the
 * infra and deployment made behind the licence check as in PublicAPIAPIDeployerControllerTest; the event server
 * writes to a folder connection.
 */
class LambdaMonitoringWizardControllerTest {
    static final String PK = "MONW";
    static final String M = "/api/lambda-services/monitoring/";
    /**
     * Q is the query string for create and delete. list takes deploymentIds instead of
     * deploymentId.
     */
    static final String Q = "?projectKey=" + PK + "&deploymentId=mdep&endpointId=lin";
    /**
     * monw-reader has READ_CONF and monw-writer has WRITE_CONF on the project.
     */
    static String readerKey;
    static String writerKey;
    static Process apiNode;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("monw-reader");
        writerKey = BackendHarness.createUserWithKey("monw-writer");
        SerializedProject p = new SerializedProject();
        p.projectKey = PK;
        p.name = PK;
        p.permissions.add(BackendHarness.item("monw-reader", ProjectLevelPrivilegeType.READ_CONF));
        p.permissions.add(BackendHarness.item("monw-writer", ProjectLevelPrivilegeType.WRITE_CONF));
        BackendHarness.createProject(p);
        // A fresh temporary folder is the root of monw-files, and events land under /events within
        // it.
        String root = Files.createTempDirectory("monw").toString();
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"monw-files\",\"type\":\"Filesystem\","
                + "\"params\":{\"root\":\"" + root + "\"}}"));
        // Create needs the event server enabled; the second test disables it and expects 400.
        eventServer(true);
        // Returns the model reference used as modelRef of endpoint lin.
        String sm = LambdaDevServerControllerTest.trainLinearModel(PK);
        String P = "/publicapi/projects/" + PK + "/apiservices/svc/packages/v1";
        ok(call("POST", L + "create?projectKey=" + PK + "&id=svc", adminKey(), null));
        // The summary's endpoints are replaced by the single STD_PREDICTION endpoint lin. The
        // service is then saved as URL-encoded JSON in the query string.
        JsonObject svc = json("GET", L + "get-summary?projectKey=" + PK + "&id=svc", null).getAsJsonObject("object");
        JsonArray eps = new JsonArray();
        eps.add(JsonParser.parseString("{\"id\":\"lin\",\"type\":\"STD_PREDICTION\",\"modelRef\":\"" + sm + "\"}"));
        svc.add("endpoints", eps);
        ok(call("POST", L + "save?projectKey=" + PK + "&service=" + enc(svc.toString()), adminKey(), null));
        // Package v1 must exist before it can be published.
        ok(call("POST", P, adminKey(), null));
        ok(call("POST", P + "/publish", adminKey(), null));

        int port;
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        apiNode = PublicAPIAPIDeployerControllerTest.startAPINode(port);
        // NO_CHECK skips governance checks for this infra.
        StaticAPIDeploymentInfra infra = new StaticAPIDeploymentInfra("monw-static", "Production", "admin", AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK);
        StaticAPIDeploymentInfra.APINode node = new StaticAPIDeploymentInfra.APINode();
        node.url = "http://localhost:" + port;
        node.adminAPIKey = "node-admin";
        infra.apiNodes.add(node);
        // Enabled so that the deployment reports its queries to the event server.
        infra.nodeLogging.automaticallyConfigureEventServerReporting = true;
        APIServiceDeployment d = APIServiceDeploymentsService.build("mdep", "svc", "monw-static", "v1");
        // The routing key rk becomes the last segment of the monitoring dataset's path.
        d.generationsMapping.auditRoutingKey = "rk";
        DSSAuthCtx admin = PublicAPIAPIDeployerControllerTest.admin();
        // The infra and the deployment are created as admin in one transaction and committed
        // together.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(admin)) {
            SpringUtils.getBean(ApiNodeInfrasService.class).create_Check(infra, admin);
            SpringUtils.getBean(APIServiceDeploymentsService.class).create_Check(admin, d);
            t.commit("Test infra and deployment");
        }
        // Being synchronous, the update's result is final when the call returns.
        JsonObject fr = json("POST", "/publicapi/api-deployer/deployments/mdep/actions/update", "{\"synchronous\":true}");
        assertFalse(fr.getAsJsonObject("result").get("error").getAsBoolean(), fr.toString());
    }

    @AfterAll
    static void stop() {
        if (apiNode != null) apiNode.destroy();
    }

    /**
     * Rewrites the general settings: sets enabled and replaces all targets with one, monw-files at
     * /events.
     */
    static void eventServer(boolean enabled) {
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            GeneralSettingsDAO dao = SpringUtils.getBean(GeneralSettingsDAO.class);
            GeneralSettingsDAO.GeneralSettings gs = dao.read();
            gs.eventServerSettings.enabled = enabled;
            ConnectionPathTargetProcessorSettings target = new ConnectionPathTargetProcessorSettings();
            target.fileLikeConnectionName = "monw-files";
            target.fileLikePathWithinConnection = "/events";
            gs.eventServerSettings.targets.clear();
            gs.eventServerSettings.targets.add(target);
            dao.save(gs);
            t.commit("Event server");
        }
    }

    @Test
    void setsUpListsAndDeletesTheMonitoringOfADeployedEndpoint() throws Exception {
        JsonObject created = json("POST", M + "create" + Q, null);
        String dataset = created.get("datasetName").getAsString();
        String ds = "/publicapi/projects/" + PK + "/datasets/" + dataset;
        // The path is the target path /events, then apinode-query, then the routing key rk.
        assertEquals("/events/apinode-query/rk", json("GET", ds, null).getAsJsonObject("params").get("path").getAsString());
        JsonObject recipe = json("GET", "/publicapi/projects/" + PK + "/recipes/" + created.get("recipeName").getAsString(), null);
        assertEquals("evaluation", recipe.getAsJsonObject("recipe").get("type").getAsString(), recipe.toString());
        // A second create for an endpoint that is already monitored is refused.
        assertEquals(400, call("POST", M + "create" + Q, adminKey(), null).status());

        JsonObject listed = json("GET", M + "list?projectKey=" + PK + "&deploymentIds=mdep&endpointId=lin", null);
        // list returns the very object create returned, keyed by deployment id.
        assertEquals(created, listed.getAsJsonObject("mdep"));

        // deleteObjects=true also deletes the dataset. The list entry stays but loses mesId, so a
        // second delete gets 400.
        ok(call("POST", M + "delete" + Q + "&deleteObjects=true", adminKey(), null));
        assertEquals(404, call("GET", ds, adminKey(), null).status());
        JsonElement mes = json("GET", M + "list?projectKey=" + PK + "&deploymentIds=mdep&endpointId=lin", null)
                .getAsJsonObject("mdep").get("mesId");
        assertEquals(null, mes);
        assertEquals(400, call("POST", M + "delete" + Q + "&deleteObjects=false", adminKey(), null).status());
    }

    @Test
    void refusesReadersUnknownDeploymentsAndAMissingEventServer() throws Exception {
        assertEquals(403, call("POST", M + "create" + Q, readerKey, null).status());
        assertEquals(403, call("POST", M + "delete" + Q + "&deleteObjects=true", readerKey, null).status());
        // An unknown deployment gives 404, while readers get 403 on both create and delete.
        assertEquals(404, call("POST", M + "create?projectKey=" + PK + "&deploymentId=nope&endpointId=lin", adminKey(), null).status());
        // A remote deployer (this node) reads the deployment as the caller, who may not
        PublicAPILambdaControllerTest.setDeployer(GeneralSettingsDAO.DeployerMode.REMOTE);
        try {
            assertEquals(403, call("POST", M + "create" + Q, writerKey, null).status());
            ok(call("POST", M + "create" + Q, adminKey(), null));
            ok(call("POST", M + "delete" + Q + "&deleteObjects=true", adminKey(), null));
        } finally {
            PublicAPILambdaControllerTest.setDeployer(GeneralSettingsDAO.DeployerMode.LOCAL);
        }
        // With the event server off, create fails with 400. finally re-enables it for later tests.
        eventServer(false);
        try {
            assertEquals(400, call("POST", M + "create" + Q, adminKey(), null).status());
        } finally {
            eventServer(true);
        }
    }
}
