/*
 * Checks the endpoint that answers, item by item, whether the caller may act on objects of a
 * project. Setup builds a single project, PERMS, where one user has READ_CONF, another has
 * READ_DASHBOARDS, and a dashboard authorization allows READ on dataset shared; a third user gets
 * nothing. check turns flat triples into the request body and returns the permitted flags in
 * request order, so each caller's answers are compared against the same query.
 */
package com.daltetra.dip.server.api.auth;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.google.gson.JsonArray;

class PublicAPIPermissionsControllerTest {
    /**
     * Set once in start and shared, read-only, by all tests.
     */
    static String readerKey, dashboardKey, otherKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("perm-reader");
        dashboardKey = BackendHarness.createUserWithKey("perm-dashboard");
        otherKey = BackendHarness.createUserWithKey("perm-other");
        SerializedProject p = new SerializedProject();
        p.projectKey = "PERMS";
        p.name = "Permissions";
        p.owner = "admin";
        p.permissions.add(BackendHarness.item("perm-reader", ProjectLevelPrivilegeType.READ_CONF));
        p.permissions.add(BackendHarness.item("perm-dashboard", ProjectLevelPrivilegeType.READ_DASHBOARDS));
        // The authorization names dataset shared in READ mode only, which is what lets the
        // dashboard user read it but not write it.
        SerializedProject.ReaderAuthorization ra = new SerializedProject.ReaderAuthorization();
        ra.objectRef = new SerializedProject.ReaderAuthorization.ObjectRef();
        ra.objectRef.objectType = TaggableType.DATASET;
        ra.objectRef.objectId = "shared";
        ra.modes.add(SerializedProject.ReaderAuthorization.Mode.READ);
        p.dashboardAuthorizations.authorizations.add(ra);
        BackendHarness.createProject(p);
    }

    /** Checks these (type, id, mode) items on project PERMS and answers the permitted flags, in order. */
    static List<Boolean> check(String key, String... typeIdMode) throws Exception {
        StringBuilder items = new StringBuilder();
        // The varargs are consumed three at a time, so their count must be a multiple of three;
        // for example PROJECT, PERMS, null becomes one item with no mode.
        for (int i = 0; i < typeIdMode.length; i += 3) {
            if (i > 0) items.append(',');
            // A null mode leaves the mode field out instead of sending a null value.
            items.append("{\"objectType\":\"").append(typeIdMode[i]).append("\",\"objectProjectKey\":\"PERMS\",\"objectId\":\"")
                    .append(typeIdMode[i + 1]).append('"').append(typeIdMode[i + 2] == null ? "" : ",\"mode\":\"" + typeIdMode[i + 2] + "\"")
                    .append('}');
        }
        BackendHarness.Response r = call("POST", "/publicapi/permissions/actions/check-objects", key, "{\"items\":[" + items + "]}");
        // A non-200 answer fails here, with the body as the message, before any items are read.
        assertEquals(200, r.status(), r.body());
        JsonArray out = r.json().getAsJsonArray("items");
        List<Boolean> ret = new ArrayList<>();
        // The flags follow the array order of the response, which the assertions compare position
        // by position.
        out.forEach(e -> ret.add(e.getAsJsonObject().get("permitted").getAsBoolean()));
        return ret;
    }

    @Test
    void checksObjectsForEachCaller() throws Exception {
        // The five items are: the project with no mode, the project with WRITE, shared with READ,
        // shared with WRITE, and private with READ.
        String[] query = {"PROJECT", "PERMS", null, "PROJECT", "PERMS", "WRITE", "DATASET", "shared", "READ",
                "DATASET", "shared", "WRITE", "DATASET", "private", "READ"};
        assertEquals(List.of(true, true, true, true, true), check(adminKey(), query));
        // READ_CONF lets the user read the project and any dataset but write nothing, which gives
        // true, false, true, false, true.
        assertEquals(List.of(true, false, true, false, true), check(readerKey, query));
        // A dashboard reader uses only what the project authorizes, in the modes it authorizes.
        assertEquals(List.of(false, false, true, false, false), check(dashboardKey, query));
        // With no permission on PERMS, every item is false.
        assertEquals(List.of(false, false, false, false, false), check(otherKey, query));
    }

    @Test
    void unknownProjectIsNotPermittedAndCallerIsRequired() throws Exception {
        // An unknown project key is answered with permitted false rather than an error status.
        BackendHarness.Response r = call("POST", "/publicapi/permissions/actions/check-objects", adminKey(),
                "{\"items\":[{\"objectType\":\"DATASET\",\"objectProjectKey\":\"NOPE\",\"objectId\":\"d\"}]}");
        assertEquals(false, r.json().getAsJsonArray("items").get(0).getAsJsonObject().get("permitted").getAsBoolean());
        // Without a key the call is 403, even when the item list is empty.
        assertEquals(403, call("POST", "/publicapi/permissions/actions/check-objects", null, "{\"items\":[]}").status());
    }
}
