/*
 * Tests the admin monitoring endpoints: a global usage summary with optional per-project detail,
 * and ingestion of endpoint activity in Graphite plaintext lines of path, value and epoch seconds.
 * start creates project USAGE holding two UploadedFiles datasets, so the per-project counts are
 * known exactly. Ingested points are read back directly from ApiEndpointActivityMonitoringService,
 * not over HTTP. ok asserts status 200 with the body as the failure message.
 */
package com.daltetra.dip.server.api.admin;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.deployer.apideployer.monitoring.ApiEndpointActivityMonitoringService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonObject;

class PublicAPIMonitoringControllerTest {
    /**
     * Prefix of the monitoring endpoints; the endpoint name is appended.
     */
    static final String M = "/publicapi/admin/monitoring/";
    static String userKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        userKey = BackendHarness.createUserWithKey("monitoring-user");
        SerializedProject p = new SerializedProject();
        p.projectKey = "USAGE";
        p.name = "Usage";
        p.owner = "admin";
        BackendHarness.createProject(p);
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            // Both datasets are saved in one transaction and committed together.
            for (String name : new String[] {"a", "b"}) {
                SerializedDataset d = new SerializedDataset();
                d.projectKey = "USAGE";
                d.name = name;
                d.type = "UploadedFiles";
                SpringUtils.getBean(DatasetsDAO.class).save(d);
            }
            t.commit("Usage datasets");
        }
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    @Test
    void summarizesUsageInTotalAndPerProject() throws Exception {
        JsonObject total = ok(call("GET", M + "global-usage-summary", adminKey(), null)).json();
        // Lower bounds only: this class guarantees the USAGE project and the admin and
        // monitoring-user accounts, and the backend may hold more.
        assertTrue(total.get("projects").getAsInt() >= 1 && total.get("users").getAsInt() >= 2, total.toString());
        // The per-project breakdown is left out unless withPerProject=true is passed.
        assertFalse(total.has("perProject"));
        JsonObject usage = ok(call("GET", M + "global-usage-summary?withPerProject=true", adminKey(), null)).json()
                .getAsJsonObject("perProject").getAsJsonObject("USAGE");
        assertEquals(2, usage.getAsJsonObject("counts").get("datasets").getAsInt());
        assertEquals(2, usage.getAsJsonObject("datasetsByType").get("UploadedFiles").getAsInt());
    }

    @Test
    void storesPushedEndpointActivity() throws Exception {
        // Three lines: two requests points 60 seconds apart, with values 12 then 15, and one
        // errors point at the later time.
        String payload = "apinode.infra1.svc.ep.requests 12 1700000000\napinode.infra1.svc.ep.requests 15 1700000060\napinode.infra1.svc.ep.errors 1 1700000060\n";
        // The payload travels URL-encoded in a query parameter, newlines included, with no request
        // body.
        ok(call("POST", M + "activity-metrics?graphitePayload=" + URLEncoder.encode(payload, StandardCharsets.UTF_8), adminKey(), null));
        // The second argument is a cutoff in milliseconds, 30 seconds after the first point; the
        // first requests point falls before it, so the first point returned is the one with value
        // 15.
        Map<String, List<ApiEndpointActivityMonitoringService.MetricPoint>> got =
                SpringUtils.getBean(ApiEndpointActivityMonitoringService.class).getActivityMetrics_NT("apinode.infra1.svc.", 1700000030000L);
        assertEquals(15, got.get("apinode.infra1.svc.ep.requests").get(0).value, "points before the time are left out");
        // Stored times come back in milliseconds: the payload's seconds multiplied by 1000.
        assertEquals(1700000060000L, got.get("apinode.infra1.svc.ep.errors").get(0).time);

        // A value that is not a number makes the whole payload a 400.
        assertEquals(400, call("POST", M + "activity-metrics?graphitePayload=" + URLEncoder.encode("a.b twelve 1", StandardCharsets.UTF_8), adminKey(), null).status());
    }

    @Test
    void isForAdminsOnly() throws Exception {
        assertEquals(403, call("GET", M + "global-usage-summary", userKey, null).status());
        // %20 encodes the spaces, giving a well-formed one-line payload, so the 403 comes from the
        // caller's rights, not from bad input.
        assertEquals(403, call("POST", M + "activity-metrics?graphitePayload=a.b%201%201", userKey, null).status());
    }
}
