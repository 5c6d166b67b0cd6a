/*
 * Tests the admin licensing endpoints on an instance with no licence. The status reports no trial,
 * no licence properties, every feature off and no per-profile allowances. Any licence install is
 * refused with 400 and leaves the status unchanged. A status can also be computed from posted user
 * lists, and every call made without admin rights gets 403.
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class PublicAPILicensingControllerTest {
    /**
     * Trailing slash so route names such as "status" and "license" append directly.
     */
    static final String L = "/publicapi/admin/licensing/";

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
    }

    @Test
    void statusOfAnUnlicensedInstance() throws Exception {
        BackendHarness.Response r = call("GET", L + "status", adminKey(), null);
        assertEquals(200, r.status(), r.body());
        JsonObject status = r.json();
        assertFalse(status.getAsJsonObject("base").get("ceEntrepriseTrial").getAsBoolean());
        assertFalse(status.getAsJsonObject("base").has("properties"));
        // Every feature value must be a false boolean.
        for (JsonElement feature : status.getAsJsonObject("features").asMap().values()) assertFalse(feature.getAsBoolean());
        // Only a lower bound is checked, because the count depends on how many users exist in the
        // backend when this runs, for example licensing-user from the rights test.
        assertTrue(status.getAsJsonObject("limits").get("enabledUsers").getAsInt() >= 1);
        assertEquals(0, status.getAsJsonObject("limits").getAsJsonObject("allowedUsersByProfile").size());
    }

    @Test
    void licenceInstallRefusedAndStatusUnchanged() throws Exception {
        // Kept as raw text so the status after the refused installs can be compared character for
        // character.
        String before = call("GET", L + "status", adminKey(), null).body();
        // A well-formed licence whose fields are made up; the refusal message must say no licence
        // can be installed at all.
        String licence = "{\"licenseId\":\"made-up\",\"licensee\":\"me\",\"expiresOn\":4102444800000,\"signature\":\"AAAA\"}";
        BackendHarness.Response r = call("POST", L + "license", adminKey(), licence);
        assertEquals(400, r.status(), r.body());
        assertTrue(r.json().get("message").getAsString().contains("cannot install any license"));
        // A body that isn't JSON is also refused with 400, not with a server error.
        assertEquals(400, call("POST", L + "license", adminKey(), "not a licence at all").status());
        assertEquals(before, call("GET", L + "status", adminKey(), null).body());
    }

    @Test
    void statusFromUsersLists() throws Exception {
        // Design has a and b enabled and c disabled, and automation has a again. Globally that
        // makes 2 enabled users (a counted once), and 1 DESIGNER (c is disabled). Per instance it
        // makes design 2 and automation 1.
        String query = "{\"instances\":["
                + "{\"instanceId\":\"design\",\"users\":[{\"login\":\"a\",\"userProfile\":\"DESIGNER\"},{\"login\":\"b\",\"userProfile\":\"READER\"},"
                + "{\"login\":\"c\",\"userProfile\":\"DESIGNER\",\"enabled\":false}]},"
                + "{\"instanceId\":\"automation\",\"users\":[{\"login\":\"a\",\"userProfile\":\"DESIGNER\"}]}]}";
        BackendHarness.Response r = call("POST", L + "status-from-users", adminKey(), query);
        assertEquals(200, r.status(), r.body());
        JsonObject global = r.json().getAsJsonObject("global");
        assertEquals(2, global.get("enabledUsers").getAsInt());
        assertEquals(1, global.getAsJsonObject("enabledUsersByProfile").get("DESIGNER").getAsInt());
        JsonObject design = r.json().getAsJsonObject("perInstance").getAsJsonObject("design");
        assertEquals(2, design.get("enabledUsers").getAsInt());
        assertEquals(1, r.json().getAsJsonObject("perInstance").getAsJsonObject("automation").get("enabledUsers").getAsInt());

        // An instance entry without instanceId is refused with 400.
        assertEquals(400, call("POST", L + "status-from-users", adminKey(), "{\"instances\":[{\"users\":[]}]}").status());
    }

    @Test
    void onlyAnAdminReadsOrInstalls() throws Exception {
        // A plain user with a key but no admin rights.
        String userKey = BackendHarness.createUserWithKey("licensing-user");
        assertEquals(403, call("GET", L + "status", userKey, null).status());
        assertEquals(403, call("POST", L + "license", userKey, "x").status());
        assertEquals(403, call("POST", L + "status-from-users", userKey, "{\"instances\":[]}").status());
        // A call without any key also gets 403, not 401.
        assertEquals(403, call("GET", L + "status", null, null).status());
    }
}
