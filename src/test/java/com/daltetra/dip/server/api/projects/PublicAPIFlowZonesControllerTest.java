/*
 * Tests the flow zone endpoints on project ZONES, whose flow is dataset a feeding recipe r1, which
 * builds dataset b. The tests cover creating, reading, updating and deleting zones, moving items
 * between zones, per-zone graphs, sharing an object into a zone, and the error and permission
 * rules. newZone creates a zone and returns its generated id, so each test works in a zone of its
 * own. The project itself is shared, so the moving test puts r1 back in the default zone before it
 * ends.
 */
package com.daltetra.dip.server.api.projects;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.server.api.projects.FlowTestProject.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

class PublicAPIFlowZonesControllerTest {
    static final String Z = "/publicapi/projects/ZONES/flow/zones";

    @BeforeAll
    static void start() throws Exception {
        FlowTestProject.create("ZONES");
    }

    static String newZone(String name) throws Exception {
        // The color must be a hex code: "#aabbcc" is accepted here, while "blue" is refused with
        // 400 in rules.
        return ok(call("POST", Z, adminKey(), "{\"name\":\"" + name + "\",\"color\":\"#aabbcc\"}")).json().get("id").getAsString();
    }

    @Test
    void zonesCrud() throws Exception {
        String id = newZone("Prep");
        // The listing always starts with the built-in default zone, followed by created zones such
        // as Prep.
        assertTrue(ok(call("GET", Z, adminKey(), null)).body().matches("\\[\\{\"id\":\"default\".*\"Prep\".*"));
        // The PUT sets name, color and shortDesc together, and the short "#123" form of a hex
        // color is accepted.
        ok(call("PUT", Z + "/" + id, adminKey(), "{\"name\":\"Cleaning\",\"color\":\"#123\",\"shortDesc\":\"s\"}"));
        JsonObject z = ok(call("GET", Z + "/" + id, adminKey(), null)).json();
        assertEquals("Cleaning", z.get("name").getAsString());
        assertEquals("s", z.get("shortDesc").getAsString());
        ok(call("DELETE", Z + "/" + id, adminKey(), null));
        assertEquals(404, call("GET", Z + "/" + id, adminKey(), null).status());
    }

    @Test
    void movingADatasetMovesTheRecipeThatBuildsIt() throws Exception {
        String id = newZone("Out");
        // Moving dataset b also pulls r1, the recipe that builds it, into the zone, while the
        // input a stays behind.
        ok(call("POST", Z + "/" + id + "/items", adminKey(), "{\"objectType\":\"DATASET\",\"objectId\":\"b\"}"));
        String items = ok(call("GET", Z + "/" + id + "/items", adminKey(), null)).body();
        assertTrue(items.contains("\"b\"") && items.contains("\"r1\"") && !items.contains("\"a\""), items);

        JsonObject nodes = ok(call("GET", Z + "/" + id + "/graph", adminKey(), null)).json().getAsJsonObject("nodes");
        // The zone graph holds just b and r1, both marked as belonging to the zone.
        assertEquals(2, nodes.size());
        assertTrue(nodes.getAsJsonObject("r1").get("belongsToZone").getAsBoolean());
        // The default zone is left with a alone.
        JsonObject def = ok(call("GET", Z + "/default/graph", adminKey(), null)).json().getAsJsonObject("nodes");
        assertEquals(1, def.size());
        assertTrue(def.getAsJsonObject("a").get("belongsToZone").getAsBoolean());

        // add-items takes an array. Moving r1 back empties the other zone entirely, so b follows
        // its recipe in this direction as well.
        ok(call("POST", Z + "/default/add-items", adminKey(), "[{\"objectType\":\"RECIPE\",\"objectId\":\"r1\"}]"));
        assertEquals("[]", ok(call("GET", Z + "/" + id + "/items", adminKey(), null)).body());
    }

    @Test
    void shareAndUnshare() throws Exception {
        String id = newZone("Shared");
        // Sharing a makes it appear in the zone and its graph, but with belongsToZone false, since
        // it is still owned by its home zone.
        ok(call("POST", Z + "/" + id + "/shared", adminKey(), "{\"objectType\":\"DATASET\",\"objectId\":\"a\"}"));
        assertTrue(ok(call("GET", Z + "/" + id + "/shared", adminKey(), null)).body().contains("\"a\""));
        JsonObject node = ok(call("GET", Z + "/" + id + "/graph", adminKey(), null)).json().getAsJsonObject("nodes").getAsJsonObject("a");
        assertFalse(node.get("belongsToZone").getAsBoolean());
        ok(call("DELETE", Z + "/" + id + "/shared/dataset/a", adminKey(), null));
        assertEquals("[]", ok(call("GET", Z + "/" + id + "/shared", adminKey(), null)).body());
        // Unsharing an object that is no longer shared gives 404.
        assertEquals(404, call("DELETE", Z + "/" + id + "/shared/dataset/a", adminKey(), null).status());
    }

    @Test
    void rules() throws Exception {
        assertEquals(404, call("GET", Z + "/nope", adminKey(), null).status());
        assertEquals(404, call("GET", Z + "/nope/graph", adminKey(), null).status());
        assertEquals(400, call("POST", Z, adminKey(), "{\"name\":\"n\",\"color\":\"blue\"}").status());
        // An unknown object gives 404 even though the zone exists.
        assertEquals(404, call("POST", Z + "/default/items", adminKey(), "{\"objectType\":\"DATASET\",\"objectId\":\"zz\"}").status());
        // A reader may list zones but gets 403 on creating one.
        assertEquals(200, call("GET", Z, FlowTestProject.readerKey, null).status());
        assertEquals(403, call("POST", Z, FlowTestProject.readerKey, "{\"name\":\"n\",\"color\":\"#fff\"}").status());
    }
}
