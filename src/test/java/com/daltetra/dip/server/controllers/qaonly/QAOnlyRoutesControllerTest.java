/*
 * Checks that the QA-only admin routes answer 404 until dku.qaSpecificRoutesEnabled is set. Once
 * it is set, the test uses them to record a fake successful build and to query the catalog index.
 * The property is appended to dip.properties and applied with touchProperties. The finally block
 * writes back the saved content and touches again, so the routes end up disabled whatever the
 * outcome.
 */
package com.daltetra.dip.server.controllers.qaonly;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;

class QAOnlyRoutesControllerTest {
    static final String Q = "/api/admin/qa-only-routes/";

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
    }

    static String buildPath(String dataset) {
        // Builds the route for dataset localId in project QAP at timestamp 1000000. The location
        // is a URL-encoded JSON object holding projectKey and localId.
        return Q + "fake-dataset-build?timestamp=1000000&loc="
                + URLEncoder.encode("{\"projectKey\":\"QAP\",\"localId\":\"" + dataset + "\"}", StandardCharsets.UTF_8);
    }

    @Test
    void routesAnswerOnlyWhenQARoutesAreEnabled() throws Exception {
        // With the property unset, the route is not found rather than forbidden.
        assertEquals(404, call("POST", buildPath("off"), adminKey(), null).status());

        File props = ApplicationConfigurator.getFile("config", "dip.properties");
        String before = Files.readString(props.toPath());
        try {
            Files.writeString(props.toPath(), before + "dku.qaSpecificRoutesEnabled=true\n");
            ApplicationConfigurator.touchProperties();
            assertEquals(200, call("POST", buildPath("orders"), adminKey(), null).status());
            ReadOnlyJobsInternalDB.ObjectBuild b = SpringUtils.getBean(ReadOnlyJobsInternalDB.class).getLatestSuccessfulBuildForObject("QAP", "orders");
            assertNotNull(b);
            // The recorded build starts at 940000, which is 60000 below the timestamp passed. Its
            // job id begins with the dataset name followed by __NP__.
            assertEquals(940000L, b.buildStartTime);
            assertTrue(b.jobId.startsWith("Build_orders__NP__"), b.jobId);

            // The catalog is flushed first. The lucene search for the dataset then answers an
            // empty hit list, and an unsupported type such as WORKSPACE answers 400.
            assertEquals(200, call("POST", "/api/catalog/flush", adminKey(), null).status());
            BackendHarness.Response lucene = call("GET", Q + "catalog/search/lucene?id=QAP.DATASET.orders.&type=DATASET", adminKey(), null);
            assertEquals(200, lucene.status());
            assertTrue(lucene.body().contains("\"hits\":[]"), lucene.body());
            assertEquals(400, call("GET", Q + "catalog/search/lucene?id=x&type=WORKSPACE", adminKey(), null).status());
        } finally {
            Files.writeString(props.toPath(), before);
            ApplicationConfigurator.touchProperties();
        }
    }
}
