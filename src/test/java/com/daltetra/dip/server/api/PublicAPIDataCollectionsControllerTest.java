/*
 * Tests the data collections API, which groups datasets across projects under a collection id. The
 * setup adds a filesystem connection whose root is a temp directory followed by a ${projectKey}
 * segment. It then creates project DCP, readable by dc-member, with two datasets "a" and "b" on
 * that connection. create makes a collection as admin and returns its id, and item builds the
 * reference body for one DCP dataset. items counts the objects a given key sees in a collection,
 * which the permission test uses to show that items follow dataset access.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonParser;

class PublicAPIDataCollectionsControllerTest {
    static final String C = "/publicapi/data-collections/";
    static String memberKey;
    static String outsiderKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"dc-files\",\"type\":\"Filesystem\",\"params\":{\"root\":\""
                + Files.createTempDirectory("dc-files") + "/${projectKey}\"}}"));
        memberKey = BackendHarness.createUserWithKey("dc-member");
        outsiderKey = BackendHarness.createUserWithKey("dc-outsider");
        SerializedProject p = new SerializedProject();
        p.projectKey = "DCP";
        p.name = "DCP";
        p.permissions.add(BackendHarness.item("dc-member", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        // Datasets "a" and "b" are created by the admin at paths /a and /b on the connection.
        for (String ds : new String[]{"a", "b"}) {
            ok(call("POST", "/publicapi/projects/DCP/datasets/", adminKey(), "{\"projectKey\":\"DCP\",\"name\":\"" + ds
                    + "\",\"type\":\"Filesystem\",\"params\":{\"connection\":\"dc-files\",\"path\":\"/" + ds + "\"}}"));
        }
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /**
     * Creation answers 201, not 200, so ok is not used.
     */
    static String create(String name) throws Exception {
        BackendHarness.Response r = call("POST", C, adminKey(), "{\"displayName\":\"" + name + "\"}");
        assertEquals(201, r.status(), r.body());
        return r.json().get("id").getAsString();
    }

    static String item(String ds) {
        return "{\"type\":\"DATASET\",\"projectKey\":\"DCP\",\"id\":\"" + ds + "\"}";
    }

    static int items(String id, String key) throws Exception {
        // The count is the size of the JSON array returned for that key, and ok requires a 200
        // answer.
        return JsonParser.parseString(ok(call("GET", C + id + "/objects", key, null)).body()).getAsJsonArray().size();
    }

    @Test
    void collectionWithTwoDatasets() throws Exception {
        String id = create("Sales");
        // An id generated by the server has 8 characters.
        assertEquals(8, id.length());
        assertTrue(ok(call("POST", C + id + "/objects", adminKey(), item("a"))).body().contains("Added item"));
        // Adding "a" again still answers 200, but reports it as already present, so after a, a, b
        // the count is 2.
        assertTrue(ok(call("POST", C + id + "/objects", adminKey(), item("a"))).body().contains("already in"));
        ok(call("POST", C + id + "/objects", adminKey(), item("b")));
        assertEquals(2, items(id, adminKey()));
        assertTrue(call("GET", C, adminKey(), null).body().contains("\"itemCount\":2"));
        // A reference to a dataset that does not exist gives 404.
        assertEquals(404, call("POST", C + id + "/objects", adminKey(), item("nope")).status());
        // A WIKI reference without a project key is refused with 400.
        assertEquals(400, call("POST", C + id + "/objects", adminKey(), "{\"type\":\"WIKI\",\"id\":\"x\"}").status());

        // The delete path is type, project key and dataset id. A second delete of the same item
        // gives 404, and only "b" remains.
        ok(call("DELETE", C + id + "/objects/dataset/DCP/a", adminKey(), null));
        assertEquals(404, call("DELETE", C + id + "/objects/dataset/DCP/a", adminKey(), null).status());
        assertEquals(1, items(id, adminKey()));

        // Deleting the collection removes it, so a later GET gives 404.
        ok(call("DELETE", C + id, adminKey(), null));
        assertEquals(404, call("GET", C + id, adminKey(), null).status());
    }

    @Test
    void creationAndUpdateRules() throws Exception {
        // A display name of a single space is refused.
        assertEquals(400, call("POST", C, adminKey(), "{\"displayName\":\" \"}").status());
        // The id "bad" is refused while "Fixed123" is accepted. Reusing "Fixed123" then gives 400,
        // not a conflict status.
        assertEquals(400, call("POST", C, adminKey(), "{\"id\":\"bad\",\"displayName\":\"x\"}").status());
        assertEquals(201, call("POST", C, adminKey(), "{\"id\":\"Fixed123\",\"displayName\":\"x\"}").status());
        assertEquals(400, call("POST", C, adminKey(), "{\"id\":\"Fixed123\",\"displayName\":\"x\"}").status());
        // Reading DCP does not allow creating collections.
        assertEquals(403, call("POST", C, memberKey, "{\"displayName\":\"x\"}").status());
        // This PUT differs from the accepted one in permissions by its empty description and
        // missing color, and it is refused with 400.
        assertEquals(400, call("PUT", C + "Fixed123", adminKey(), "{\"displayName\":\"x\",\"description\":\"\",\"tags\":[],\"permissions\":[]}").status());
    }

    @Test
    void permissions() throws Exception {
        String id = create("Shared");
        ok(call("POST", C + id + "/objects", adminKey(), item("a")));
        // Before any collection permission is granted, the member is refused even though it can
        // read DCP.
        assertEquals(403, call("GET", C + id, memberKey, null).status());
        // The reply's msg field quotes the collection id.
        assertEquals("Updated data collection '" + id + "'", ok(call("PUT", C + id, adminKey(), "{\"displayName\":\"Shared\",\"description\":\"d\",\"color\":\"#fff\","
                + "\"tags\":[],\"permissions\":[{\"user\":\"dc-member\",\"read\":true},{\"user\":\"dc-outsider\",\"read\":true}]}")).json().get("msg").getAsString());

        // The permissions list is returned only to the admin.
        assertFalse(ok(call("GET", C + id, memberKey, null)).json().has("permissions"));
        assertTrue(ok(call("GET", C + id, adminKey(), null)).json().has("permissions"));
        assertTrue(call("GET", C, memberKey, null).body().contains(id));
        // Items show only to those who may read the dataset.
        assertEquals(1, items(id, memberKey));
        assertEquals(0, items(id, outsiderKey));

        // Read access to a collection allows neither adding, removing items, nor deleting it.
        assertEquals(403, call("POST", C + id + "/objects", memberKey, item("b")).status());
        assertEquals(403, call("DELETE", C + id + "/objects/dataset/DCP/a", memberKey, null).status());
        assertEquals(403, call("DELETE", C + id, memberKey, null).status());
    }
}
