/*
 * Tests the dashboards API of project DASHB with two users. dash-writer may write and read
 * dashboards, while dash-reader may only read them. create posts a dashboard with an owner field
 * of "someone" and one page holding a text tile, then returns its new id. The tests check that the
 * creator becomes the owner whatever the request says, that only an admin may change or drop the
 * owner, and that readers see only listed dashboards.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonObject;

class PublicAPIDashboardControllerTest {
    static final String D = "/publicapi/projects/DASHB/dashboards/";
    static String writerKey;
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        writerKey = BackendHarness.createUserWithKey("dash-writer");
        readerKey = BackendHarness.createUserWithKey("dash-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = p.name = "DASHB";
        p.permissions.add(BackendHarness.item("dash-writer", ProjectLevelPrivilegeType.WRITE_DASHBOARDS));
        // item gives an entry with one privilege, and this adds READ_DASHBOARDS to the first
        // entry. That entry is the writer's only because the writer's entry was added first.
        p.permissions.get(0).privileges.add(ProjectLevelPrivilegeType.READ_DASHBOARDS);
        p.permissions.add(BackendHarness.item("dash-reader", ProjectLevelPrivilegeType.READ_DASHBOARDS));
        BackendHarness.createProject(p);
    }

    /**
     * Unlike the other test classes, this ok returns the parsed JSON, not the response.
     */
    static JsonObject ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r.json();
    }

    static String create(String key, String name) throws Exception {
        // The owner sent here is "someone", but crudWithOwner expects the creator, so the server
        // replaces it.
        return ok(call("POST", D, key, "{\"name\":\"" + name + "\",\"owner\":\"someone\",\"pages\":[{\"title\":\"P1\",\"grid\":{\"tiles\":[{\"tileType\":\"TEXT\",\"text\":\"hi\"}]}}]}")).get("id").getAsString();
    }

    @Test
    void crudWithOwner() throws Exception {
        String id = create(writerKey, "Sales");
        JsonObject d = ok(call("GET", D + id, writerKey, null));
        assertEquals("dash-writer", d.get("owner").getAsString());

        // This listing's status is not checked. Only the owner display name and creator are looked
        // for.
        String list = call("GET", D, writerKey, null).body();
        assertTrue(list.contains("\"ownerDisplayName\":\"dash-writer\"") && list.contains("\"createdBy\":\"dash-writer\""), list);

        // The whole fetched dashboard is sent back with only the name changed.
        d.addProperty("name", "Sales 2");
        assertEquals("Sales 2", ok(call("PUT", D + id, writerKey, d.toString())).get("name").getAsString());
        // DELETE answers 204, not 200, so ok is not used.
        assertEquals(204, call("DELETE", D + id, writerKey, null).status());
        assertEquals(404, call("GET", D + id, writerKey, null).status());
    }

    @Test
    void ownerChangeNeedsAdminAndReadersSeeListedOnly() throws Exception {
        String id = create(writerKey, "Owned");
        JsonObject d = ok(call("GET", D + id, writerKey, null));
        // A new dashboard is not listed, so the reader neither finds it in the list nor may fetch
        // it.
        assertFalse(call("GET", D, readerKey, null).body().contains(id));
        assertEquals(403, call("GET", D + id, readerKey, null).status());
        d.addProperty("owner", "dash-reader");
        // The writer may not hand ownership to another user.
        assertEquals(403, call("PUT", D + id, writerKey, d.toString()).status());
        d.remove("owner");
        // A body without any owner is also refused for the writer.
        assertEquals(403, call("PUT", D + id, writerKey, d.toString()).status());
        d.addProperty("listed", true);
        // The admin sends the same ownerless body with listed set to true, and the owner stays
        // dash-writer.
        assertEquals("dash-writer", ok(call("PUT", D + id, adminKey(), d.toString())).get("owner").getAsString());
        // Once listed, the dashboard is readable by the reader.
        assertEquals("Owned", ok(call("GET", D + id, readerKey, null)).get("name").getAsString());
    }

    @Test
    void rules() throws Exception {
        // The reader lacks WRITE_DASHBOARDS, so creating is refused before the body matters.
        assertEquals(403, call("POST", D, readerKey, "{\"name\":\"x\"}").status());
        // A body with pages but no name is refused with 400.
        assertEquals(400, call("POST", D, writerKey, "{\"pages\":[]}").status());
        assertEquals(404, call("GET", D + "nope", writerKey, null).status());
    }
}
