/*
 * Runs the project-app endpoints: listing apps by tag, reading an app's manifest and creating app
 * instances. Setup writes a group that may create projects, a user in it, and the APPT template's
 * manifest and variables in one committed transaction. It then creates APPT as an app template
 * that the user may execute, plus a plain project APPR. waitFor turns an instantiation into its
 * final result, whether the job has already finished or is still running.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIAppsControllerTest {
    static final String A = "/publicapi/apps/";
    static String userKey, plainKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        // The group, user and template files are committed together before createProject, so APPT
        // already holds its manifest and variables when it becomes a template.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            UsersDAO.Group g = new UsersDAO.Group();
            g.name = "app-creators";
            g.mayCreateProjects = true;
            SpringUtils.getBean(UsersDAO.class).createGroup(g);
            UsersDAO.User u = new UsersDAO.User();
            u.login = "app-user";
            u.groups.add("app-creators");
            SpringUtils.getBean(UsersDAO.class).createUser(u);
            t.writeObject("projects/APPT/app-manifest.json", JsonParser.parseString("{\"id\":\"my-app\",\"label\":\"My app\"}"));
            // The template's standard variables stay as they are in an instance; its local ones
            // are replaced by what the caller passes in.
            t.writeObject("projects/APPT/variables.json", JsonParser.parseString("{\"standard\":{\"a\":1},\"local\":{\"b\":1}}"));
            t.commit("Test app user and template");
        }
        // The user is made through the DAO so it can join the group, and its key is then issued
        // through the admin API.
        userKey = call("POST", "/publicapi/admin/personal-api-keys/", adminKey(), "{\"user\":\"app-user\"}").json().get("key").getAsString();
        plainKey = BackendHarness.createUserWithKey("app-plain");
        SerializedProject p = new SerializedProject();
        p.projectKey = "APPT";
        p.projectAppType = SerializedProject.ProjectAppType.APP_TEMPLATE;
        p.tags.add("t1");
        // EXECUTE_APP is what lets app-user read and instantiate the app; app-plain has no such
        // right.
        p.permissions.add(BackendHarness.item("app-user", ProjectLevelPrivilegeType.EXECUTE_APP));
        BackendHarness.createProject(p);
        SerializedProject r = new SerializedProject();
        // APPR is an ordinary project, used to show that a project that is not an app cannot be
        // instantiated.
        r.projectKey = "APPR";
        BackendHarness.createProject(r);
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        // Unlike the agents test helper, only an exact 200 passes here.
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /**
     * If the job is still alive, blocks on FutureService by its jobId, then serializes and
     * reparses the final response so both branches return the same JSON form; a missing result
     * fails the test.
     */
    static JsonObject waitFor(BackendHarness.Response r) throws Exception {
        JsonObject fr = ok(r).json();
        if (fr.get("alive").getAsBoolean()) {
            fr = JsonParser.parseString(JSON.json(SpringUtils.getBean(FutureService.class).waitForFinalResponse(fr.get("jobId").getAsString()))).getAsJsonObject();
        }
        assertTrue(fr.has("result"), fr.toString());
        return fr.getAsJsonObject("result");
    }

    @Test
    void listsAppsByTagAndGivesTheManifest() throws Exception {
        // Tags are matched on any of the listed values: "t1,t9" finds the app tagged t1, while
        // "t9" alone returns an empty array.
        assertTrue(ok(call("GET", A + "?tags=t1,t9", userKey, null)).body().contains("\"my-app\""));
        assertEquals("[]", ok(call("GET", A + "?tags=t9", userKey, null)).body());
        assertEquals("My app", ok(call("GET", A + "my-app/", userKey, null)).json().get("label").getAsString());
    }

    @Test
    void instantiatesAnAppIntoANewProjectWithItsVariables() throws Exception {
        waitFor(call("POST", A + "my-app/instances", userKey,
                "{\"targetProjectKey\":\"APPI\",\"variables\":{\"b\":2,\"c\":\"x\"}}"));
        JsonObject vars = ok(call("GET", "/publicapi/projects/APPI/variables", userKey, null)).json();
        assertEquals("{\"a\":1}", vars.get("standard").toString());
        assertEquals("{\"b\":2,\"c\":\"x\"}", vars.get("local").toString());
        JsonObject summary = ok(call("GET", "/publicapi/projects/APPI/", userKey, null)).json();
        assertEquals("APP_INSTANCE", summary.get("projectAppType").getAsString());
        // The instance is owned by the caller, not by the template's owner.
        assertEquals("app-user", summary.get("owner").getAsString());

        String instances = ok(call("GET", A + "my-app/instances", userKey, null)).body();
        assertTrue(instances.contains("\"APPI\"") && instances.contains("\"ownerDisplayName\""), instances);
    }

    @Test
    void refusesCallersWithoutRightsUnknownAppsAndProjectsThatAreNoApp() throws Exception {
        assertEquals(403, call("GET", A + "my-app/", plainKey, null).status());
        assertEquals(404, call("GET", A + "no-such-app/", userKey, null).status());
        // Naming an ordinary project as the app gives 400 rather than 404.
        assertEquals(400, call("POST", A + "APPR/instances", adminKey(), "{\"targetProjectKey\":\"APPY\"}").status());
        // A request with no targetProjectKey is rejected with 400.
        assertEquals(400, call("POST", A + "my-app/instances", userKey, "{}").status());
    }
}
