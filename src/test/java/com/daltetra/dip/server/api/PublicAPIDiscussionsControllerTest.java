package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonObject;

class PublicAPIDiscussionsControllerTest {
    static final String D = "/publicapi/projects/DISCU/discussions/DATASET/orders/";
    static String readerKey;
    static String outsiderKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("discu-reader");
        outsiderKey = BackendHarness.createUserWithKey("discu-outsider");
        SerializedProject p = new SerializedProject();
        p.projectKey = p.name = "DISCU";
        p.permissions.add(BackendHarness.item("discu-reader", ProjectLevelPrivilegeType.READ_DASHBOARDS));
        BackendHarness.createProject(p);
    }

    static JsonObject ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r.json();
    }

    static JsonObject create(String path, String key) throws Exception {
        return ok(call("POST", path, key, "{\"topic\":\"Late rows\",\"reply\":\"Why are rows late?\"}"));
    }

    /** The discussion as stored, with closedBy and closedOn as given. */
    static String edited(JsonObject d, String closedBy, long closedOn) {
        d.addProperty("closedBy", closedBy);
        d.addProperty("closedOn", closedOn);
        return d.toString();
    }

    @Test
    void discussReplyCloseReopen() throws Exception {
        String id = create(D, adminKey()).get("id").getAsString();
        BackendHarness.Response list = call("GET", D, readerKey, null);
        assertEquals(200, list.status());
        assertTrue(list.body().contains("\"id\":\"" + id + "\""), list.body());

        JsonObject d = ok(call("POST", D + id + "/replies/", readerKey, "{\"reply\":\"A late source.\"}"));
        assertEquals(2, d.getAsJsonArray("replies").size());
        assertEquals("discu-reader", d.getAsJsonArray("replies").get(1).getAsJsonObject().get("author").getAsString());
        assertEquals("orders", ok(call("GET", D + id, readerKey, null)).get("objectDisplayName").getAsString());

        d = ok(call("PUT", D + id, readerKey, edited(d, "discu-reader", 0)));
        assertTrue(d.get("closedOn").getAsLong() > 0);
        // A closed discussion still takes replies, and stays closed.
        d = ok(call("POST", D + id + "/replies/", adminKey(), "{\"reply\":\"Fixed.\"}"));
        assertEquals(3, d.getAsJsonArray("replies").size());
        assertEquals("discu-reader", d.get("closedBy").getAsString());

        d = ok(call("PUT", D + id, readerKey, edited(d, "", d.get("closedOn").getAsLong())));
        assertEquals(0, d.get("closedOn").getAsLong());
    }

    @Test
    void takingPartWatchesTheObject() throws Exception {
        create("/publicapi/projects/DISCU/discussions/PROJECT/DISCU/", readerKey);
        assertEquals(1, ok(call("GET", "/publicapi/projects/DISCU/interest", adminKey(), null)).get("watchCount").getAsInt());
    }

    @Test
    void rules() throws Exception {
        JsonObject d = create(D, adminKey());
        String id = d.get("id").getAsString();
        assertEquals(403, call("GET", D, outsiderKey, null).status());
        assertEquals(404, call("GET", D + "nosuch", readerKey, null).status());
        assertEquals(400, call("GET", "/publicapi/projects/DISCU/discussions/DATASET/customers/" + id, readerKey, null).status());
        BackendHarness.Response foreign = call("POST", "/publicapi/projects/DISCU/discussions/DATASET/OTHER.orders/", readerKey, "{\"topic\":\"t\",\"reply\":\"r\"}");
        assertEquals(400, foreign.status());
        assertTrue(foreign.body().contains("Cannot create discussions for foreign object"), foreign.body());
        assertEquals(400, call("POST", D, readerKey, "{\"topic\":\" \",\"reply\":\"r\"}").status());
        // Closing is done in one's own name only.
        assertEquals(400, call("PUT", D + id, readerKey, edited(d, "someone-else", 0)).status());
    }
}
