/*
 * Covers insight creation, reading, listing, update and deletion through the public API in project
 * INSIG, using two users with different project rights. The writer holds write-configuration and
 * write-dashboards privileges and does all the changes; the reader holds only read configuration
 * and shows both what listing hides and which calls are refused. The admin key builds a dashboard
 * over an insight to check the missing-reader-authorization flag, and the static-file test reads
 * the stored upload back from DIP_HOME.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonObject;

class PublicAPIInsightsControllerTest {
    static final String I = "/publicapi/projects/INSIG/insights/";
    static String writerKey;
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        writerKey = BackendHarness.createUserWithKey("insight-writer");
        readerKey = BackendHarness.createUserWithKey("insight-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = p.name = "INSIG";
        // The extra privilege goes to the entry at index 0, which is the writer's only because it
        // was added first.
        p.permissions.add(BackendHarness.item("insight-writer", ProjectLevelPrivilegeType.WRITE_CONF));
        p.permissions.get(0).privileges.add(ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        p.permissions.add(BackendHarness.item("insight-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
    }

    /**
     * Fails with the response body as the message unless the status is 200, then returns the
     * parsed JSON object.
     */
    static JsonObject ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r.json();
    }

    @Test
    void datasetInsightAndMissingReaderAuthorization() throws Exception {
        String id = ok(call("POST", I, writerKey, "{\"insightPrototype\":{\"name\":\"Orders\",\"type\":\"dataset_table\",\"params\":{\"datasetSmartName\":\"orders\"}}}"))
                .get("id").getAsString();
        JsonObject insight = ok(call("GET", I + id, writerKey, null));
        assertEquals("insight-writer", insight.get("owner").getAsString());
        assertEquals("orders", insight.getAsJsonObject("params").get("datasetSmartName").getAsString());
        assertTrue(call("GET", I, writerKey, null).body().contains("\"ownerDisplayName\":\"insight-writer\""));
        // With only read configuration, the reader's listing leaves out the writer's dataset
        // insight.
        assertFalse(call("GET", I, readerKey, null).body().contains(id));

        insight.addProperty("name", "All orders");
        // The update resends the whole object read back, with only the name changed, wrapped under
        // "insight".
        ok(call("POST", I + id, writerKey, "{\"insight\":" + insight + "}"));
        assertEquals("All orders", ok(call("GET", I + id, writerKey, null)).get("name").getAsString());

        // A dashboard showing it: readers are not authorized on the dataset.
        ok(call("POST", "/publicapi/projects/INSIG/dashboards/", BackendHarness.adminKey(),
                "{\"name\":\"D\",\"pages\":[{\"grid\":{\"tiles\":[{\"tileType\":\"INSIGHT\",\"insightId\":\"" + id + "\"}]}}]}"));
        // The flag is set because the dashboard shows an insight over a dataset its readers are
        // not authorized on.
        assertTrue(call("GET", "/publicapi/projects/INSIG/dashboards/", BackendHarness.adminKey(), null).body().contains("\"hasMissingReaderAuthorizations\":true"));

        // The delete reply's message names the deleted id, and a later read of it gives 404.
        assertTrue(ok(call("DELETE", I + id, writerKey, null)).get("msg").getAsString().contains(id));
        assertEquals(404, call("GET", I + id, writerKey, null).status());
    }

    @Test
    void staticFileInsightKeepsItsUpload() throws Exception {
        // Arbitrary bytes, including a zero, compared byte for byte after the base64 round trip.
        byte[] file = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        String id = ok(call("POST", I, writerKey, "{\"insightPrototype\":{\"name\":\"Logo\",\"type\":\"static_file\"},\"contentType\":\"image/png\",\"payload\":\""
                + Base64.getEncoder().encodeToString(file) + "\"}")).get("id").getAsString();
        JsonObject params = ok(call("GET", I + id, writerKey, null)).getAsJsonObject("params");
        assertEquals("image/png", params.get("contentType").getAsString());
        // The file type is derived from the content type, "image/png" giving "image".
        assertEquals("image", params.get("filetype").getAsString());
        // The upload is stored under insights-data, then the project key, the insight id and a
        // file named "file".
        assertArrayEquals(file, Files.readAllBytes(new File(System.getenv("DIP_HOME"), "insights-data/INSIG/" + id + "/file").toPath()));
    }

    @Test
    void rules() throws Exception {
        // Creation needs write rights (403 for the reader), an unknown type gives 400 and an
        // unknown id gives 404.
        assertEquals(403, call("POST", I, readerKey, "{\"insightPrototype\":{\"name\":\"x\",\"type\":\"dataset_table\"}}").status());
        assertEquals(400, call("POST", I, writerKey, "{\"insightPrototype\":{\"name\":\"x\",\"type\":\"nope\"}}").status());
        assertEquals(404, call("GET", I + "nope", writerKey, null).status());
    }
}
