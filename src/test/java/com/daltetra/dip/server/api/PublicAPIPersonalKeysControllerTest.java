/*
 * Tests the personal API key endpoints. Users list, create, rename and delete only their own keys;
 * admins use a separate endpoint to see every key and to create keys for other users. Each test
 * makes a fresh user with createUserWithKey, which already gives that user one key, so listings
 * start at one entry. The test also checks which request errors give 400 versus 403, and that
 * calls are written to the audit log under DIP_HOME. jsonArray parses list replies after asserting
 * status 200.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.BackendHarness.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

class PublicAPIPersonalKeysControllerTest {
    static final String KEYS = "/publicapi/personal-api-keys/";

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
    }

    @Test
    void userManagesOwnKeys() throws Exception {
        // Bob starts with one key, which is why his listing shows two after the next creation.
        String bobKey = BackendHarness.createUserWithKey("bob");

        Response created = call("POST", KEYS, bobKey, "{\"label\":\"second\",\"description\":\"d\"}");
        // Creation answers 201 and returns the new secret in key. The owner is taken from the
        // caller.
        assertEquals(201, created.status());
        JsonObject second = created.json();
        assertEquals("bob", second.get("user").getAsString());
        String secondKey = second.get("key").getAsString();
        String id = second.get("id").getAsString();

        // The new key authenticates, as a Bearer token too.
        JsonArray own = jsonArray(call("GET", KEYS, "Bearer " + secondKey, null));
        assertEquals(2, own.size());
        own.forEach(k -> assertEquals("bob", k.getAsJsonObject().get("user").getAsString()));

        // The body's id must equal the id in the URL; badRequestsAndCredentials shows that a
        // mismatch gives 400.
        assertEquals(200, call("PUT", KEYS + id, bobKey, "{\"id\":\"" + id + "\",\"label\":\"renamed\"}").status());
        assertEquals("renamed", call("GET", KEYS + id, bobKey, null).json().get("label").getAsString());

        assertEquals(200, call("DELETE", KEYS + id, bobKey, null).status());
        assertEquals(404, call("GET", KEYS + id, bobKey, null).status());
        // Once deleted, the secret no longer authenticates, so the call gets 403.
        assertEquals(403, call("GET", KEYS, secondKey, null).status());
    }

    @Test
    void keysOfOthersAreHidden() throws Exception {
        String carolKey = BackendHarness.createUserWithKey("carol");
        String daveKey = BackendHarness.createUserWithKey("dave");
        // Carol's only key, the one created with her user.
        String carolKeyId = jsonArray(call("GET", KEYS, carolKey, null)).get(0).getAsJsonObject().get("id").getAsString();

        // Another user's key id answers 404 as if it were absent, whether the call reads, updates
        // or deletes it.
        assertEquals(404, call("GET", KEYS + carolKeyId, daveKey, null).status());
        assertEquals(404, call("PUT", KEYS + carolKeyId, daveKey, "{\"id\":\"" + carolKeyId + "\",\"label\":\"x\"}").status());
        assertEquals(404, call("DELETE", KEYS + carolKeyId, daveKey, null).status());
        // A non-admin naming another user as owner gets 400.
        assertEquals(400, call("POST", KEYS, daveKey, "{\"user\":\"carol\"}").status());
        // Both admin endpoints refuse non-admins with 403.
        assertEquals(403, call("GET", "/publicapi/admin/personal-api-keys/", daveKey, null).status());
        assertEquals(403, call("POST", "/publicapi/admin/personal-api-keys/", daveKey, "{\"user\":\"dave\"}").status());

        // The admin sees every key; a global key is no user's, so it has no own keys.
        assertEquals(200, call("GET", KEYS + carolKeyId, adminKey(), null).status());
        assertTrue(jsonArray(call("GET", "/publicapi/admin/personal-api-keys/", adminKey(), null)).size() >= 2);
        assertEquals(400, call("GET", KEYS, adminKey(), null).status());
        assertEquals(400, call("POST", KEYS, adminKey(), "{\"label\":\"x\"}").status());
    }

    @Test
    void adminCreatesKeysForUsers() throws Exception {
        BackendHarness.createUserWithKey("erin");
        // Creating a key for an unknown user, or with no user at all, gives 400.
        assertEquals(400, call("POST", "/publicapi/admin/personal-api-keys/", adminKey(), "{\"user\":\"nobody\"}").status());
        assertEquals(400, call("POST", "/publicapi/admin/personal-api-keys/", adminKey(), "{\"label\":\"no user\"}").status());

        // With forceKey the given secret is kept; without it, it is replaced.
        Response forced = call("POST", "/publicapi/admin/personal-api-keys/?forceKey=true", adminKey(), "{\"user\":\"erin\",\"key\":\"erin-chosen-secret\"}");
        assertEquals(201, forced.status());
        assertEquals(200, call("GET", KEYS, "erin-chosen-secret", null).status());
        // Without forceKey the supplied secret is replaced by another. The requested value then
        // fails to authenticate, and the reply carries a different key.
        Response notForced = call("POST", "/publicapi/admin/personal-api-keys/", adminKey(), "{\"user\":\"erin\",\"key\":\"erin-other-secret\"}");
        assertEquals(403, call("GET", KEYS, "erin-other-secret", null).status());
        assertTrue(!notForced.json().get("key").getAsString().equals("erin-other-secret"));
    }

    @Test
    void badRequestsAndCredentials() throws Exception {
        String fayKey = BackendHarness.createUserWithKey("fay");
        String id = jsonArray(call("GET", KEYS, fayKey, null)).get(0).getAsJsonObject().get("id").getAsString();
        // Both an id that differs from the URL and a malformed body give 400.
        assertEquals(400, call("PUT", KEYS + id, fayKey, "{\"id\":\"other\",\"label\":\"x\"}").status());
        assertEquals(400, call("PUT", KEYS + id, fayKey, "{not json").status());
        Response missing = call("GET", KEYS, null, null);
        assertEquals(403, missing.status());
        // A request with no key gets 403, with a message saying no API key was given.
        assertTrue(missing.json().get("message").getAsString().contains("No API key"));
        assertEquals(403, call("GET", KEYS, "not-a-key", null).status());
    }

    @Test
    void auditedCallRecordsThePathVariable() throws Exception {
        String ginaKey = BackendHarness.createUserWithKey("gina");
        String id = jsonArray(call("GET", KEYS, ginaKey, null)).get(0).getAsJsonObject().get("id").getAsString();
        call("GET", KEYS + id, ginaKey, null);
        // Reads the audit file at run/audit/audit.log under DIP_HOME, which must therefore be set
        // for the test process. The test needs one line with this call's message type, the key id
        // taken from the path, and gina as authUser.
        List<String> lines = Files.readAllLines(new File(System.getenv("DIP_HOME"), "run/audit/audit.log").toPath());
        assertTrue(lines.stream().anyMatch(l -> l.contains("\"msgType\":\"publicapi-get-personal-api-key\"")
                && l.contains("\"id\":\"" + id + "\"") && l.contains("\"authUser\":\"gina\"")));
    }

    /**
     * Lists are parsed here as arrays; Response.json() is used elsewhere in these tests for object
     * replies.
     */
    private static JsonArray jsonArray(Response r) {
        assertEquals(200, r.status(), r.body());
        return com.google.gson.JsonParser.parseString(r.body()).getAsJsonArray();
    }
}
