/*
 * Checks inbox search over discussions. start creates inbox-user with ADMIN on INBOXPRJ, then has
 * that user and the admin each open one discussion whose topic starts with "Quarterly figures". A
 * search for "quarterly" must return only the caller's own discussion. Every search carries an
 * empty facets object, and the second test shows that both facets and a caller are required.
 */
package com.daltetra.dip.server.controllers;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges;
import com.google.gson.JsonObject;

class InboxControllerTest {
    /**
     * A URL-encoded empty JSON object, appended to each search; without a facets parameter the
     * route answers 400.
     */
    static final String FACETS = "&facets=" + URLEncoder.encode("{}", StandardCharsets.UTF_8);
    static String userKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        userKey = BackendHarness.createUserWithKey("inbox-user");
        SerializedProject p = new SerializedProject();
        p.projectKey = "INBOXPRJ";
        p.name = "Inbox project";
        p.permissions.add(BackendHarness.item("inbox-user", Privileges.ProjectLevelPrivilegeType.ADMIN));
        BackendHarness.createProject(p);
        // Each key opens one discussion on the project. The user's topic ends in "review" and the
        // admin's ends in "audit", so the results can tell them apart.
        for (String key : new String[] {userKey, adminKey()}) {
            BackendHarness.Response r = call("POST", "/publicapi/projects/INBOXPRJ/discussions/PROJECT/INBOXPRJ/", key,
                    "{\"topic\":\"Quarterly figures " + (key.equals(userKey) ? "review" : "audit") + "\",\"reply\":\"Please check the totals\"}");
            assertEquals(200, r.status(), r.body());
        }
    }

    static JsonObject search(String key, String query) throws Exception {
        // The query is URL-encoded; the helper asserts 200 and returns the parsed JSON so that
        // callers read totalHits directly.
        BackendHarness.Response r = call("GET", "/api/inbox/search?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8) + FACETS, key, null);
        assertEquals(200, r.status(), r.body());
        return r.json();
    }

    @Test
    void searchTheDiscussionsTakenPartIn() throws Exception {
        // The inbox is searched in the internal catalog, where discussions are indexed
        assertEquals(200, call("POST", "/api/catalog/flush", userKey, null).status());
        JsonObject mine = search(userKey, "quarterly");
        // Both discussions match "quarterly", yet each caller gets exactly one hit, and the user's
        // hit holds "review". Results are therefore limited to discussions the caller took part
        // in.
        assertEquals(1, mine.get("totalHits").getAsLong(), mine.toString());
        assertTrue(mine.toString().contains("review"), mine.toString());
        assertEquals(1, search(adminKey(), "quarterly").get("totalHits").getAsLong());
    }

    @Test
    void facetsAndUserRequired() throws Exception {
        assertEquals(400, call("GET", "/api/inbox/search?query=x", userKey, null).status());
        // With facets present, a request sent without any key answers 403.
        assertEquals(403, call("GET", "/api/inbox/search?query=x" + FACETS, null, null).status());
    }
}
