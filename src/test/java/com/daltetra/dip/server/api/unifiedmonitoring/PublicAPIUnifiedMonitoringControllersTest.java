/*
 * Exercises the unified-monitoring public routes end to end against a running backend. start
 * builds one shared fixture. Project config goes in through write transactions, saved-model
 * version files are written straight to disk, and scenario and data-quality rows go into the jobs
 * database. A model evaluation is then posted and its check run through the public API. Each test
 * calls HTTP routes through BackendHarness.call and asserts status codes and JSON content. Tests
 * only read the fixture or add objects of their own under other names, so the fixture must be
 * complete before any test runs.
 */
package com.daltetra.dip.server.api.unifiedmonitoring;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra.GovernCheckPolicy;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.api.PublicAPIAPIDeployerControllerTest;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Project UMON: a proxy model whose active version v1 was evaluated in a store and failed its check, two runs of
 * a scenario, a monitored dataset last checked WARNING, and published on this node's deployer as bundle b1, which
 * it runs. The automation paths are called on this node as on any: the controllers do not look at the node type.
 */
class PublicAPIUnifiedMonitoringControllersTest {
    /**
     * Base path of the project-scoped automation routes; each test appends the route name.
     */
    static final String AUTOMATION = "/publicapi/projects/UMON/unified-monitoring-automation/";
    /**
     * Base path of the deployer-level routes, which are not scoped to one project.
     */
    static final String DEPLOYER = "/publicapi/unified-monitoring/deployer/";
    /**
     * Key of um-reader, who holds only READ_CONF on UMON; it shows what a non-admin who may read
     * the project gets back.
     */
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        // The backend must be up before any bean lookup or HTTP call below.
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("um-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = "UMON";
        p.owner = "admin";
        // This one grant is what lets the reader pass the project checks;
        // projectViewsNeedReadAccess covers a user without it.
        p.permissions.add(BackendHarness.item("um-reader", ProjectLevelPrivilegeType.READ_CONF));
        p.activeBundleState = new SerializedProject.ActiveBundleState();
        // The deployer view reports this bundle as activeBundleId, and the Prometheus lines carry
        // it as the bundle label.
        p.activeBundleState.bundleId = "b1";
        BackendHarness.createProject(p);
        // Active version v1 ties the saved model to the full model id S-UMON-sm1-v1 used by the
        // evaluation and the status routes.
        writeConfig("projects/UMON/saved_models/sm1.json", "{\"name\":\"Churn\",\"savedModelType\":\"PROXY_MODEL\",\"activeVersion\":\"v1\"}");
        // Version files sit under DIP_HOME outside the transactional config tree, so they are
        // written with plain file calls; mkdirs creates every missing parent.
        File version = new File(System.getenv("DIP_HOME"), "saved_models/UMON/sm1/versions/v1");
        version.mkdirs();
        Files.writeString(new File(version, "train_info.json").toPath(), "{\"predictionType\":\"BINARY_CLASSIFICATION\"}");
        // The protocol and endpointName written here are what
        // designViewsShowModelStatusAndProxyVersionsToAdmins expects the proxy-versions route to
        // echo back.
        Files.writeString(new File(version, "proxy_model_version.json").toPath(), "{\"protocol\":\"SAGEMAKER\",\"endpointName\":\"churn-ep\"}");
        writeConfig("projects/UMON/scenarios/daily.json", "{\"id\":\"daily\",\"name\":\"Daily\",\"active\":true}");
        // The second rule has enabled false, so only one rule is active, which is why
        // data-quality-status is expected to report activeRules 1.
        writeConfig("projects/UMON/datasets/orders.json", "{\"type\":\"Filesystem\",\"dataQualityRules\":{\"monitor\":true,\"checks\":["
                + "{\"type\":\"RecordCountInRangeRule\"},{\"type\":\"ColumnNotEmptyRule\",\"enabled\":false}]}}");
        // Publishing package b1 under owner admin makes UMON appear, as deployed, in the admin's
        // deployer project list.
        writeConfig("project-deployer/published-projects/UMON.json", "{\"id\":\"UMON\",\"owner\":\"admin\",\"packages\":[{\"id\":\"b1\",\"publishedOn\":5}]}");
        // Two runs of the same scenario: r2 starts later (30 against 10), so latest-scenario-run
        // returns r2. The test expects outcomeCounts to be {"FAILED":1}, so r1's SUCCESS is not
        // counted there.
        jobsRow("INSERT INTO scenario_runs (run_id, project_key, scenario_id, start_time, end_time, outcome) VALUES (?, ?, ?, ?, ?, ?)", "r1", "UMON", "daily", 10L, 20L, "SUCCESS");
        jobsRow("INSERT INTO scenario_runs (run_id, project_key, scenario_id, start_time, end_time, outcome) VALUES (?, ?, ?, ?, ?, ?)", "r2", "UMON", "daily", 30L, 40L, "FAILED");
        // One WARNING point at time 50 for dataset orders gives warningCount 1, okCount 0 and
        // lastRunRuleDate 50.
        jobsRow("INSERT INTO data_quality_points (project_key, object_id, time, outcome) VALUES (?, ?, ?, ?)", "UMON", "orders", 50L, "WARNING");

        // Creates a model evaluation store and keeps its generated id for the two calls that
        // follow.
        String mes = ok(call("POST", "/publicapi/projects/UMON/modelevaluationstores/", adminKey(), "{\"name\":\"Churn monitoring\"}")).json().get("id").getAsString();
        // Records AUC 0.6 for model version S-UMON-sm1-v1 as evaluation week1.
        ok(call("POST", "/publicapi/projects/UMON/modelevaluationstores/" + mes + "/evaluations", adminKey(),
                "{\"evaluationId\":\"week1\",\"fullModelId\":\"S-UMON-sm1-v1\",\"metrics\":[{\"metricCode\":\"auc\",\"value\":0.6}]}"));
        // The check requires AUC of at least 0.7, so 0.6 fails it. The tests expect this failure
        // to show as model status ERROR and as value 3 on the Prometheus status gauge.
        ok(call("POST", "/publicapi/projects/UMON/modelevaluationstores/" + mes + "/actions/runChecks", adminKey(), "{\"checks\":[{\"type\":"
                + "\"MetricValueInRangeRule\",\"meta\":{\"label\":\"auc\"},\"params\":{\"metricId\":\"model_perf:AUC\",\"minimum\":0.7}}]}"));
    }

    /**
     * Writes one JSON config object at a path and commits at once, with no logged-in user, so
     * later reads see it. Try-with-resources closes the transaction even if the write throws.
     */
    static void writeConfig(String path, String json) {
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            t.writeObject(path, JsonParser.parseString(json));
            t.commit("Test file " + path);
        }
    }

    /**
     * Inserts one row into the jobs database. Values bind in order to the ? placeholders, which
     * JDBC numbers from 1 (hence i + 1), so their count must match the placeholders.
     */
    static void jobsRow(String sql, Object... values) throws Exception {
        try (Connection c = SpringUtils.getBean(ReadOnlyJobsInternalDB.class).getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    /**
     * Asserts HTTP 200, with the body as the failure message, and returns the response so calls
     * can chain json() or body().
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    @Test
    void automationViewsShowModelsScenariosAndDataQuality() throws Exception {
        // With the one failed check, the project-wide model status comes back ERROR.
        JsonObject models = ok(call("GET", AUTOMATION + "models-status", readerKey, null)).json();
        assertEquals("ERROR", models.get("status").getAsString());
        JsonObject model = models.getAsJsonArray("models").get(0).getAsJsonObject();
        assertEquals("S-UMON-sm1-v1", model.get("fullModelId").getAsString());
        assertEquals("week1", model.getAsJsonArray("evaluationStores").get(0).getAsJsonObject().get("evaluationId").getAsString());
        // mesToFilterOn names a store that does not exist, so no evaluation matches; the route
        // reports EMPTY with no stores rather than failing.
        JsonObject filtered = ok(call("GET", AUTOMATION + "model-status/S-UMON-sm1-v1?mesToFilterOn=other", readerKey, null)).json();
        assertEquals("EMPTY", filtered.get("status").getAsString());
        assertEquals(0, filtered.getAsJsonArray("evaluationStores").size());

        JsonObject scenarios = ok(call("GET", AUTOMATION + "latest-scenario-run", readerKey, null)).json();
        assertEquals("r2", scenarios.getAsJsonObject("latestRun").get("runId").getAsString());
        assertEquals("{\"FAILED\":1}", scenarios.getAsJsonObject("monitoring").getAsJsonObject("outcomeCounts").toString());

        JsonObject dq = ok(call("GET", AUTOMATION + "data-quality-status", readerKey, null)).json();
        assertEquals(1, dq.get("warningCount").getAsLong());
        assertEquals(0, dq.get("okCount").getAsLong());
        assertEquals(1, dq.get("activeRules").getAsInt());
        assertEquals(50, dq.get("lastRunRuleDate").getAsLong());
    }

    @Test
    void deployerViewsShowTheCallersPublishedProjectsAndPrometheusText() throws Exception {
        // The body is a bare JSON array, so it is parsed directly instead of going through json(),
        // which yields an object.
        JsonArray projects = JsonParser.parseString(ok(call("GET", DEPLOYER + "projects", adminKey(), null)).body()).getAsJsonArray();
        // Other tests may publish projects on the shared backend, so UMON is picked by key, not by
        // position; get() fails the test if it is missing.
        JsonObject umon = projects.asList().stream().map(e -> e.getAsJsonObject()).filter(o -> o.get("publishedProjectKey").getAsString().equals("UMON")).findFirst().get();
        assertTrue(umon.get("deployed").getAsBoolean());
        assertEquals("b1", umon.get("activeBundleId").getAsString());
        assertEquals("ERROR", umon.get("modelStatus").getAsString());
        // The reader may read UMON but is not the published project's owner, and these lists come
        // back empty rather than 403.
        assertEquals("[]", ok(call("GET", DEPLOYER + "projects", readerKey, null)).body());
        assertEquals("[]", ok(call("GET", DEPLOYER + "api-endpoints", readerKey, null)).body());
        assertEquals("[]", ok(call("POST", DEPLOYER + "api-endpoints-with-activity-metrics", readerKey, "[]")).body());
        // No deployment d exists, so activity-metrics answers 404 rather than an empty result.
        assertEquals(404, call("POST", DEPLOYER + "activity-metrics", adminKey(), "{\"deploymentId\":\"d\",\"endpointId\":\"e\"}").status());

        // The name parameter limits the Prometheus text to published project UMON.
        String text = ok(call("GET", DEPLOYER + "metrics-prometheus?name=UMON", adminKey(), null)).body();
        assertTrue(text.contains("# TYPE dip_project_deployment_model_status gauge\n"), text);
        // The deployment label is derived by the backend from the project key. With the failed
        // check, the status gauge reads 3 for bundle b1.
        assertTrue(text.contains("dip_project_deployment_model_status{published_project=\"UMON\",deployment=\"UMON-on-dip-design\",bundle=\"b1\"} 3\n"), text);
        // Only r2's FAILED outcome is expected with count 1, matching outcomeCounts in the
        // automation view.
        assertTrue(text.contains("dip_project_deployment_scenario_outcomes{published_project=\"UMON\",deployment=\"UMON-on-dip-design\",bundle=\"b1\",outcome=\"FAILED\"} 1\n"), text);
    }

    @Test
    void pushedEndpointActivityIsReadBack() throws Exception {
        // A published API service owned by admin with package v1, made only for this test so it
        // does not touch UMON.
        writeConfig("api-deployer/published-services/umsvc.json", "{\"id\":\"umsvc\",\"owner\":\"admin\",\"packages\":[{\"id\":\"v1\"}]}");
        // The package archive must hold a config.json declaring endpoint ep. Its parent folders
        // are created first, since FileOutputStream does not create them.
        File zip = PublishedAPIServicesService.getPackageFile("umsvc", "v1");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("config.json"));
            z.write("{\"endpoints\":[{\"id\":\"ep\",\"type\":\"PY_FUNCTION\"}]}".getBytes(StandardCharsets.UTF_8));
        }
        DSSAuthCtx admin = PublicAPIAPIDeployerControllerTest.admin();
        // The infra and the deployment are created in one transaction and committed together.
        // Deployment umdep serves umsvc package v1 on infra um-infra, made just before it.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(admin)) {
            SpringUtils.getBean(ApiNodeInfrasService.class).create_Check(new StaticAPIDeploymentInfra("um-infra", "Production", "admin", GovernCheckPolicy.NO_CHECK), admin);
            SpringUtils.getBean(APIServiceDeploymentsService.class).create_Check(admin, APIServiceDeploymentsService.build("umdep", "umsvc", "um-infra", "v1"));
            t.commit("Test infra and deployment");
        }
        // Pushes two graphite lines for umdep and ep, values 12 then 15, timestamps 60 seconds
        // apart. The payload holds spaces and newlines and goes in a query parameter, so it is
        // URL-encoded.
        ok(call("POST", "/publicapi/admin/monitoring/activity-metrics?graphitePayload="
                + URLEncoder.encode("umdep.ep.requests 12 1700000000\numdep.ep.requests 15 1700000060\n", StandardCharsets.UTF_8), adminKey(), null));
        JsonObject activity = ok(call("POST", DEPLOYER + "activity-metrics", adminKey(), "{\"deploymentId\":\"umdep\",\"endpointId\":\"ep\"}")).json();
        // Index 1 holds the later point, so its value is 15.
        assertEquals(15, activity.getAsJsonArray("requests").get(1).getAsJsonObject().get("value").getAsInt());
        JsonObject listed = JsonParser.parseString(ok(call("POST", DEPLOYER + "api-endpoints-with-activity-metrics", adminKey(),
                "[{\"deploymentId\":\"umdep\",\"endpointId\":\"ep\"}]")).body()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("umsvc", listed.get("serviceId").getAsString());
        // The listing must embed exactly what activity-metrics returned for the same deployment
        // and endpoint pair.
        assertEquals(activity, listed.getAsJsonObject("activityMetrics"));
    }

    @Test
    void designViewsShowModelStatusAndProxyVersionsToAdmins() throws Exception {
        // The design route gives the reader the same ERROR status as the automation view.
        JsonObject status = ok(call("GET", "/publicapi/projects/UMON/unified-monitoring-design/model-status/S-UMON-sm1-v1", readerKey, null)).json();
        assertEquals("ERROR", status.get("status").getAsString());
        String proxies = ok(call("GET", "/publicapi/unified-monitoring-design/proxy-model-versions-with-model-status", adminKey(), null)).body();
        // The match is on serialised text, so it depends on field order as well as on the values.
        assertTrue(proxies.contains("\"savedModelId\":\"sm1\",\"savedModelName\":\"Churn\",\"versionId\":\"v1\",\"protocol\":\"SAGEMAKER\",\"endpointName\":\"churn-ep\""), proxies);
        // This listing covers all projects, and the reader, who is not an admin, is refused with
        // 403.
        assertEquals(403, call("GET", "/publicapi/unified-monitoring-design/proxy-model-versions-with-model-status", readerKey, null).status());
    }

    @Test
    void proxyVersionsMadeThroughTheAPIShowTheirModelsProtocol() throws Exception {
        // A separate project keeps the API-made proxy model out of UMON's fixture.
        SerializedProject p = new SerializedProject();
        p.projectKey = "UMONP";
        BackendHarness.createProject(p);
        // Creates a proxy saved model through the API with protocol given in lowercase; its id is
        // generated and kept.
        String sm = ok(call("POST", "/publicapi/projects/UMONP/savedmodels/", adminKey(), "{\"savedModelType\":\"PROXY_MODEL\",\"predictionType\":\"REGRESSION\","
                + "\"name\":\"Price\",\"proxyModelConfiguration\":{\"protocol\":\"sagemaker\",\"baseUrl\":\"http://localhost/endpoints\"}}")).json().get("id").getAsString();
        String env = "/publicapi/admin/code-envs/python/INTERNAL_proxy_models_v1";
        // The result is not asserted. The code env is created before the version is made and
        // deleted after it.
        call("POST", env, adminKey(), "{\"installCorePackages\":false,\"installJupyterSupport\":false}");
        // The version config is URL-encoded JSON in the query string and sets only endpointName
        // price; no protocol is given for the version.
        ok(call("POST", "/publicapi/projects/UMONP/savedmodels/" + sm + "/versions/p1?proxyModelVersionConfiguration=%7B%22endpointName%22%3A%22price%22%7D", adminKey(), null));
        call("DELETE", env, adminKey(), null);
        String proxies = ok(call("GET", "/publicapi/unified-monitoring-design/proxy-model-versions-with-model-status", adminKey(), null)).body();
        // The version is expected to show its model's protocol exactly as given, in lowercase.
        assertTrue(proxies.contains("\"savedModelId\":\"" + sm + "\",\"savedModelName\":\"Price\",\"versionId\":\"p1\",\"protocol\":\"sagemaker\""), proxies);
    }

    @Test
    void projectViewsNeedReadAccess() throws Exception {
        String outsider = BackendHarness.createUserWithKey("um-outsider");
        // um-outsider has no grant on UMON, so each project-scoped view answers 403.
        assertEquals(403, call("GET", AUTOMATION + "models-status", outsider, null).status());
        assertEquals(403, call("GET", AUTOMATION + "data-quality-status", outsider, null).status());
        assertEquals(403, call("GET", "/publicapi/projects/UMON/unified-monitoring-design/model-status/S-UMON-sm1-v1", outsider, null).status());
    }
}
