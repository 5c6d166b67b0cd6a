/*
 * Tests the data-quality status endpoint, which returns one object per project key with counts of
 * the latest outcome for each object. The setup creates three projects: dq-reader has READ_CONF on
 * DQ_READ, only READ_DASHBOARDS on DQ_DASH, and nothing on DQ_NONE. It then inserts outcome rows
 * straight into the data_quality_points table through the internal jobs database bean. The tests
 * read that status as the reader and as the admin, and check the counts and which projects appear.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.google.gson.JsonObject;

class PublicAPIDataQualityControllerTest {
    static final String STATUS = "/publicapi/data-quality/status";
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("dq-reader");
        project("DQ_READ", ProjectLevelPrivilegeType.READ_CONF);
        project("DQ_DASH", ProjectLevelPrivilegeType.READ_DASHBOARDS);
        // The privilege passed for DQ_NONE is never used, since project adds no permission for
        // that key.
        project("DQ_NONE", ProjectLevelPrivilegeType.READ_CONF);
        point("DQ_READ", "customers", 100, "OK");
        point("DQ_READ", "customers", 200, "ERROR");
        point("DQ_READ", "orders", 150, "WARNING");
        point("DQ_READ", "stock", 120, "EMPTY");
        point("DQ_DASH", "sales", 300, "OK");
    }

    static void project(String key, ProjectLevelPrivilegeType readerRight) {
        SerializedProject p = new SerializedProject();
        p.projectKey = key;
        p.owner = "admin";
        // dq-reader gets one entry holding the given privilege, except on DQ_NONE.
        if (!key.equals("DQ_NONE")) p.permissions.add(BackendHarness.item("dq-reader", readerRight));
        BackendHarness.createProject(p);
    }

    static void point(String projectKey, String objectId, long time, String outcome) throws Exception {
        // Each call inserts one row. Try-with-resources closes the statement and the connection
        // afterwards.
        try (Connection c = SpringUtils.getBean(ReadOnlyJobsInternalDB.class).getConnection(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO data_quality_points (project_key, object_id, time, outcome) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, projectKey);
            ps.setString(2, objectId);
            ps.setLong(3, time);
            ps.setString(4, outcome);
            ps.executeUpdate();
        }
    }

    @Test
    void statusCountsTheLatestOutcomeOfEachObject() throws Exception {
        // The status code is not checked here. customers has OK at 100 and ERROR at 200, so only
        // the later ERROR counts, giving okCount 0 and errorCount 1. orders and stock add one
        // warning and one empty. The last run date is the largest time, 200.
        JsonObject read = call("GET", STATUS, readerKey, null).json().getAsJsonObject("DQ_READ");
        assertEquals(200, read.get("ruleLastRunDate").getAsLong());
        assertEquals(0, read.get("okCount").getAsInt());
        assertEquals(1, read.get("warningCount").getAsInt());
        assertEquals(1, read.get("errorCount").getAsInt());
        assertEquals(1, read.get("emptyCount").getAsInt());
    }

    @Test
    void onlyReadableProjectsWithPointsAreListed() throws Exception {
        JsonObject mine = call("GET", STATUS, readerKey, null).json();
        // Only READ_DASHBOARDS on DQ_DASH is not enough for it to appear.
        assertFalse(mine.has("DQ_DASH"));
        assertFalse(mine.has("DQ_NONE"));
        JsonObject all = call("GET", STATUS, adminKey(), null).json();
        assertTrue(all.has("DQ_READ") && all.has("DQ_DASH"));
        // DQ_NONE has no points, so even the admin does not see it.
        assertFalse(all.has("DQ_NONE"));
        // A call without a key is refused with 403.
        assertEquals(403, call("GET", STATUS, null, null).status());
    }
}
