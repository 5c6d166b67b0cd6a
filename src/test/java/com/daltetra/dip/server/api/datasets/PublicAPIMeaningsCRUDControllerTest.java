/*
 * Exercises the public meanings endpoints: an admin key creates and updates meanings, and any user
 * key reads them. Each created meaning is stored as DIP_HOME/config/meanings/<id>.json. The tests
 * share one store and use distinct ids (colors, sizes, twice), since creating an id that already
 * exists is refused.
 */
package com.daltetra.dip.server.api.datasets;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIMeaningsCRUDControllerTest {
    static final String M = "/publicapi/meanings/";
    static final String COLORS = "{\"id\":\"colors\",\"label\":\"Colors\",\"type\":\"VALUES_LIST\","
            + "\"entries\":[{\"value\":\"red\",\"color\":\"#f00\"}]}";
    /**
     * Key of a user with no admin rights, created once for all tests.
     */
    static String userKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        userKey = BackendHarness.createUserWithKey("meanings-user");
    }

    @Test
    void adminCreatesAndUpdatesMeaningsThatUsersRead() throws Exception {
        assertEquals(200, call("POST", M, adminKey(), COLORS).status());
        // The meaning is persisted as a file named after its id under the directory named by
        // DIP_HOME.
        assertTrue(new File(System.getenv("DIP_HOME"), "config/meanings/colors.json").isFile());

        JsonArray list = JsonParser.parseString(call("GET", M, userKey, null).body()).getAsJsonArray();
        assertTrue(list.toString().contains("\"colors\""));
        JsonObject got = call("GET", M + "colors", userKey, null).json();
        assertEquals("red", got.getAsJsonArray("entries").get(0).getAsJsonObject().get("value").getAsString());

        // The update changes both label and type; the id in the body must match the id in the
        // path.
        assertEquals(200, call("PUT", M + "colors", adminKey(), "{\"id\":\"colors\",\"label\":\"Hues\",\"type\":\"DECLARATIVE\"}").status());
        JsonObject updated = call("GET", M + "colors", userKey, null).json();
        assertEquals("Hues", updated.get("label").getAsString());
        assertEquals("DECLARATIVE", updated.get("type").getAsString());
    }

    @Test
    void writesNeedAdminAndReadsAKey() throws Exception {
        assertEquals(200, call("POST", M, adminKey(), "{\"id\":\"sizes\",\"type\":\"PATTERN\",\"pattern\":\"[SML]\"}").status());
        assertEquals(403, call("POST", M, userKey, "{\"id\":\"mine\"}").status());
        assertEquals(403, call("PUT", M + "sizes", userKey, "{\"id\":\"sizes\",\"label\":\"x\"}").status());
        assertEquals("[SML]", call("GET", M + "sizes", adminKey(), null).json().get("pattern").getAsString());
        // A call without any key is refused with 403 rather than 401.
        assertEquals(403, call("GET", M, null, null).status());
        assertEquals(403, call("GET", M + "sizes", null, null).status());
    }

    @Test
    void badBodiesAndUnknownMeanings() throws Exception {
        assertEquals(400, call("POST", M, adminKey(), "{not json").status());
        assertEquals(400, call("POST", M, adminKey(), "{\"label\":\"no id\"}").status());
        // An id like "../escape" would put the file outside the meanings directory, so it is
        // refused.
        assertEquals(400, call("POST", M, adminKey(), "{\"id\":\"../escape\"}").status());
        assertEquals(200, call("POST", M, adminKey(), "{\"id\":\"twice\"}").status());
        // A second create with the same id is refused with 400, not treated as an update.
        assertEquals(400, call("POST", M, adminKey(), "{\"id\":\"twice\"}").status());
        // The body id "other" differs from the path id "twice".
        assertEquals(400, call("PUT", M + "twice", adminKey(), "{\"id\":\"other\"}").status());

        assertEquals(404, call("GET", M + "nowhere", adminKey(), null).status());
        // The PUT reports a missing meaning as a malformed request.
        assertEquals(400, call("PUT", M + "nowhere", adminKey(), "{\"id\":\"nowhere\"}").status());
    }
}
