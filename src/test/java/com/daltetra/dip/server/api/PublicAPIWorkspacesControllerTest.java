/*
 * Exercises the workspace routes of the public API: creating, reading, renaming and deleting
 * workspaces under per-user permissions, and adding, editing and removing the objects they hold,
 * such as a dataset, an HTML link and a data story. The one-time setup builds a filesystem
 * connection on a temporary folder, a project WSP with a people dataset backed by a small CSV, and
 * two users. ws-member only reads WSP's dashboards, and ws-outsider has no rights at all. create
 * grants ws-member read on each new workspace, and add returns the new object's id. Each test uses
 * its own workspace key, because state persists between tests and a repeated key is refused.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIWorkspacesControllerTest {
    static final String W = "/publicapi/workspaces/";
    /**
     * Workspace object body pointing at the people dataset of WSP, which start creates.
     */
    static final String PEOPLE = "{\"reference\":{\"projectKey\":\"WSP\",\"type\":\"DATASET\",\"id\":\"people\"}}";
    static String memberKey;
    static String outsiderKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        File root = Files.createTempDirectory("ws-files").toFile();
        // The root ends in ${projectKey}, and the data test reads rows written under
        // root/WSP/people, so WSP's dataset path resolves under root/WSP.
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"ws-files\",\"type\":\"Filesystem\",\"params\":{\"root\":\""
                + root + "/${projectKey}\"}}"));
        memberKey = BackendHarness.createUserWithKey("ws-member");
        outsiderKey = BackendHarness.createUserWithKey("ws-outsider");
        // The member reads the project's dashboards only, and every object of it is authorized to dashboard readers.
        SerializedProject p = new SerializedProject();
        p.projectKey = "WSP";
        p.name = "WSP";
        p.permissions.add(BackendHarness.item("ws-member", ProjectLevelPrivilegeType.READ_DASHBOARDS));
        p.dashboardAuthorizations = new SerializedProject.DashboardAuthorizations();
        p.dashboardAuthorizations.allAuthorized = true;
        BackendHarness.createProject(p);
        ok(call("POST", "/publicapi/projects/WSP/datasets/", adminKey(), "{\"projectKey\":\"WSP\",\"name\":\"people\",\"type\":\"Filesystem\","
                + "\"params\":{\"connection\":\"ws-files\",\"path\":\"/people\"},\"schema\":{\"columns\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"}]}}"));
        // The dataset is created before its folder exists; the folder and its one CSV part are
        // written afterwards, a header plus three rows that the data test reads back.
        new File(root, "WSP/people").mkdirs();
        Files.writeString(new File(root, "WSP/people/part-1.csv").toPath(), "id,name\n1,Ann\n2,Bob\n3,Cy\n");
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    static void create(String key) throws Exception {
        // Every workspace made here lists ws-member with read only, which is why the member's
        // edits fail with 403 until an admin raises the grant.
        ok(call("POST", W, adminKey(), "{\"workspaceKey\":\"" + key + "\",\"displayName\":\"" + key + "\",\"permissions\":[{\"user\":\"ws-member\",\"read\":true}]}"));
    }

    static String add(String key, String object) throws Exception {
        return ok(call("POST", W + key + "/objects", adminKey(), object)).json().get("id").getAsString();
    }

    @Test
    void crudWithPermissions() throws Exception {
        create("WS1");
        // A key already in use, a key containing a space, and a permission naming both a user and
        // a group are each rejected with 400; a non-admin creating a workspace gets 403.
        assertEquals(400, call("POST", W, adminKey(), "{\"workspaceKey\":\"WS1\",\"displayName\":\"again\"}").status());
        assertEquals(400, call("POST", W, adminKey(), "{\"workspaceKey\":\"a b\",\"displayName\":\"x\"}").status());
        assertEquals(400, call("POST", W, adminKey(), "{\"workspaceKey\":\"WSX\",\"displayName\":\"x\",\"permissions\":[{\"user\":\"u\",\"group\":\"g\"}]}").status());
        assertEquals(403, call("POST", W, memberKey, "{\"workspaceKey\":\"WSM\",\"displayName\":\"x\"}").status());

        JsonObject asMember = ok(call("GET", W + "WS1", memberKey, null)).json();
        // A reader sees its own rights in currentUserPermissions but not the workspace's
        // permissions list, which the admin does see, with its one entry.
        assertFalse(asMember.has("permissions"));
        assertTrue(asMember.getAsJsonObject("currentUserPermissions").get("read").getAsBoolean());
        // No licence is installed: its fallback profile neither reads nor writes stories.
        assertFalse(asMember.get("currentUserMayEditStories").getAsBoolean());
        assertFalse(asMember.get("currentUserMayReadStories").getAsBoolean());
        assertEquals(1, ok(call("GET", W + "WS1", adminKey(), null)).json().getAsJsonArray("permissions").size());

        assertEquals(403, call("GET", W + "WS1", outsiderKey, null).status());
        assertEquals(403, call("GET", W + "WS1/objects", outsiderKey, null).status());
        // Listing does not fail for the outsider; the workspace is simply absent, checked by
        // looking for the quoted key in the body.
        assertFalse(call("GET", W, outsiderKey, null).body().contains("\"WS1\""));
        assertTrue(call("GET", W, memberKey, null).body().contains("\"WS1\""));

        assertEquals(403, call("PUT", W + "WS1", memberKey, "{\"displayName\":\"mine\"}").status());
        // Raising ws-member to admin is what lets the member's DELETE below succeed.
        ok(call("PUT", W + "WS1", adminKey(), "{\"displayName\":\"Renamed\",\"permissions\":[{\"user\":\"ws-member\",\"admin\":true}]}"));
        assertEquals("Renamed", ok(call("GET", W + "WS1", memberKey, null)).json().get("displayName").getAsString());
        // Updating an unknown workspace gives 400, not 404.
        assertEquals(400, call("PUT", W + "NOPE", adminKey(), "{\"displayName\":\"x\"}").status());

        ok(call("DELETE", W + "WS1", memberKey, null));
        assertEquals(404, call("GET", W + "WS1", adminKey(), null).status());
    }

    @Test
    void datasetObjectInfoDataAndMeanings() throws Exception {
        create("WS2");
        String id = add("WS2", PEOPLE);
        // The objects list is a JSON array rather than an object, so it is parsed from the body
        // text here.
        JsonArray objects = JsonParser.parseString(ok(call("GET", W + "WS2/objects", memberKey, null)).body()).getAsJsonArray();
        assertEquals(id, objects.get(0).getAsJsonObject().get("id").getAsString());
        assertTrue(objects.get(0).getAsJsonObject().has("interest"));

        JsonObject info = ok(call("GET", W + "WS2/datasets/" + id, memberKey, null)).json();
        assertEquals("people", info.get("name").getAsString());
        // connectionInfo reports the dataset's own path, not the connection root.
        assertEquals("FS", info.get("connectionInfoType").getAsString());
        assertEquals("/people", info.getAsJsonObject("connectionInfo").get("path").getAsString());
        // The dataset's settings were committed by the admin's key when it was created.
        assertTrue(info.getAsJsonObject("versionTag").getAsJsonObject("lastModifiedBy").has("login"));

        // Only the requested column comes back, as one single-element array per row in file order:
        // Ann, Bob, Cy.
        assertEquals("[[\"Ann\"],[\"Bob\"],[\"Cy\"]]", ok(call("POST", W + "WS2/datasets/" + id + "/data", memberKey, "{\"columns\":[\"name\"]}")).body());
        assertEquals(403, call("POST", W + "WS2/datasets/" + id + "/data", outsiderKey, "{}").status());
        assertEquals(403, call("GET", W + "WS2/datasets/" + id, outsiderKey, null).status());

        // The meanings job may finish within the call, in which case alive is false and the result
        // is already present; otherwise the test blocks on FutureService until the job ends.
        JsonObject future = ok(call("POST", W + "WS2/datasets/" + id + "/meanings", memberKey, "{\"allowCache\":true}")).json();
        if (future.get("alive").getAsBoolean()) {
            future = JsonParser.parseString(JSON.json(SpringUtils.getBean(FutureService.class).waitForFinalResponse(future.get("jobId").getAsString()))).getAsJsonObject();
        }
        JsonArray columns = future.getAsJsonObject("result").getAsJsonArray("columns");
        // From the CSV, the id column holding 1, 2 and 3 is expected to be Integer, and the name
        // column Text.
        assertEquals("Integer", columns.get(0).getAsJsonObject().get("selectedMeaning").getAsString());
        assertEquals("Text", columns.get(1).getAsJsonObject().get("selectedMeaning").getAsString());
        assertEquals(400, call("POST", W + "WS2/datasets/" + id + "/meanings", memberKey, "{\"origin\":\"other\"}").status());

        String link = add("WS2", "{\"htmlLink\":{\"url\":\"http://example.org\"}}");
        // The dataset route serves only dataset objects; the id of an HTML link gives 404.
        assertEquals(404, call("GET", W + "WS2/datasets/" + link, memberKey, null).status());
    }

    @Test
    void editAndRemoveObjects() throws Exception {
        create("WS3");
        // ws-member only reads WS3, so adding gets 403; an object with two kinds, or with none, is
        // rejected with 400.
        assertEquals(403, call("POST", W + "WS3/objects", memberKey, PEOPLE).status());
        assertEquals(400, call("POST", W + "WS3/objects", adminKey(), "{\"appId\":\"a\",\"htmlLink\":{\"url\":\"u\"}}").status());
        assertEquals(400, call("POST", W + "WS3/objects", adminKey(), "{}").status());

        String id = add("WS3", "{\"htmlLink\":{\"url\":\"http://a\",\"name\":\"A\"}}");
        assertEquals(403, call("PUT", W + "WS3/objects/" + id, memberKey, "{\"htmlLink\":{\"url\":\"http://b\"}}").status());
        // Only the admin may change the object, but the member can still read the new URL.
        ok(call("PUT", W + "WS3/objects/" + id, adminKey(), "{\"htmlLink\":{\"url\":\"http://b\"}}"));
        assertEquals("http://b", ok(call("GET", W + "WS3/objects/" + id, memberKey, null)).json().getAsJsonObject("htmlLink").get("url").getAsString());
        // An unknown object id gives 404 on update.
        assertEquals(404, call("PUT", W + "WS3/objects/nope", adminKey(), "{\"htmlLink\":{\"url\":\"http://b\"}}").status());

        ok(call("DELETE", W + "WS3/objects/" + id, adminKey(), null));
        // A second delete and a read of the removed object both give 404.
        assertEquals(404, call("DELETE", W + "WS3/objects/" + id, adminKey(), null).status());
        assertEquals(404, call("GET", W + "WS3/objects/" + id, adminKey(), null).status());
    }

    @Test
    void keepsADatastoryDocumentWithItsObject() throws Exception {
        create("WS4");
        // A story with no references is refused with 400.
        assertEquals(400, call("POST", W + "WS4/objects", adminKey(), "{\"story\":{\"title\":\"S\"}}").status());
        ok(call("POST", W + "WS4/objects", adminKey(),
                "{\"story\":{\"title\":\"S\",\"references\":[{\"projectKey\":\"WSP\",\"type\":\"DATASET\",\"id\":\"people\"}]}}"));
        JsonObject o = JsonParser.parseString(ok(call("GET", W + "WS4/objects", adminKey(), null)).body()).getAsJsonArray().get(0).getAsJsonObject();
        // The story document is looked up under the DIP_HOME directory taken from the test
        // process's environment, at config/datastories/<story id>.json.
        File doc = new File(System.getenv("DIP_HOME"), "config/datastories/" + o.getAsJsonObject("story").get("id").getAsString() + ".json");
        assertTrue(doc.isFile());
        ok(call("DELETE", W + "WS4/objects/" + o.get("id").getAsString(), adminKey(), null));
        // Removing the workspace object also deletes its story document.
        assertFalse(doc.exists());
    }
}
