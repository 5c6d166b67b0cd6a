/*
 * Tests the sanity-check endpoint, which runs as a job over the DIP_HOME data directory and
 * reports findings by code. run posts a JSON list of codes to exclude, then polls the job every 50
 * ms until it has a result and returns that result as JSON text. The main test plants an orphan
 * upload folder and an unreadable config file and deletes the apinode-packages folder. It undoes
 * all three in a finally block so later tests see a normal DIP_HOME.
 */
package com.daltetra.dip.server.api.admin;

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
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonObject;

class PublicAPISanityCheckControllerTest {
    static final String S = "/publicapi/admin/sanity-check/";
    static String userKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        userKey = BackendHarness.createUserWithKey("sanity-user");
    }

    /** Runs the check and waits for its messages. */
    static String run(String exclusions) throws Exception {
        JsonObject fr = call("POST", S + "run", adminKey(), exclusions).json();
        while (!fr.get("hasResult").getAsBoolean()) {
            Thread.sleep(50);
            // Polls the futures endpoint with the admin key until hasResult becomes true.
            fr = call("GET", "/publicapi/futures/" + fr.get("jobId").getAsString(), adminKey(), null).json();
        }
        return fr.getAsJsonObject("result").toString();
    }

    @Test
    void reportsMissingFoldersUnreadableConfigAndOrphanProjectFolders() throws Exception {
        File home = new File(System.getenv("DIP_HOME"));
        File orphan = new File(home, "uploads/NOSUCHPROJECT"), broken = new File(home, "config/sanity-test/broken.json");
        File layout = new File(home, "apinode-packages");
        orphan.mkdirs();
        broken.getParentFile().mkdirs();
        // An unterminated JSON text, so parsing this config file fails.
        Files.writeString(broken.toPath(), "{\"not json");
        FileUtils.deleteDirectory(layout);
        try {
            String all = run("[]");
            assertTrue(all.contains("WARN_ORPHAN_PROJECT_DATA_FOLDER") && all.contains("uploads/NOSUCHPROJECT"), all);
            assertTrue(all.contains("ERR_CONFIG_UNREADABLE_FILE") && all.contains("sanity-test/broken.json"), all);
            assertTrue(all.contains("ERR_DATADIR_MISSING_FOLDER") && all.contains("apinode-packages"), all);
            // At least one finding must be flagged as an error.
            assertTrue(all.contains("\"error\":true"), all);

            // Excluding two codes hides those findings while the orphan warning is still reported,
            // so exclusion works per code.
            String some = run("[\"ERR_CONFIG_UNREADABLE_FILE\",\"ERR_DATADIR_MISSING_FOLDER\"]");
            assertFalse(some.contains("ERR_CONFIG_UNREADABLE_FILE") || some.contains("ERR_DATADIR_MISSING_FOLDER"), some);
            assertTrue(some.contains("WARN_ORPHAN_PROJECT_DATA_FOLDER"), some);
        } finally {
            FileUtils.deleteDirectory(orphan);
            FileUtils.deleteDirectory(broken.getParentFile());
            // Recreated empty so the missing-folder finding does not affect later runs.
            layout.mkdirs();
        }
    }

    @Test
    void listsItsCodesToAdminsOnly() throws Exception {
        String codes = call("GET", S + "codes", adminKey(), null).body();
        // The code list includes codes this test never triggers, so it is expected to be the full
        // list.
        assertTrue(codes.contains("ERR_DATASET_UNKNOWN_CONNECTION") && codes.contains("WARN_ORPHAN_PROJECT_DATA_FOLDER"), codes);
        assertEquals(403, call("GET", S + "codes", userKey, null).status());
        assertEquals(403, call("POST", S + "run", userKey, "[]").status());
    }
}
