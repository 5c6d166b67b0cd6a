/*
 * Checks the debugging routes: that plain users are refused and what admins get back. Each test
 * calls routes over HTTP on the shared backend. The slow-fail test turns failures off in a finally
 * block so later tests are not left with failing calls.
 */
package com.daltetra.dip.server.controllers;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;

class DebugControllerTest {
    /**
     * Key of a plain user, used to check refusals.
     */
    static String userKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        userKey = BackendHarness.createUserWithKey("debug-user");
    }

    @Test
    void dumpsTheBackendStacks() throws Exception {
        BackendHarness.Response r = call("GET", "/api/debugging/dump-backend-stacks", adminKey(), null);
        assertEquals(200, r.status(), r.body());
        // The backend runs in the test's JVM, so the dump names the calling test thread as a
        // quoted string.
        assertTrue(r.body().contains("\"" + Thread.currentThread().getName() + "\""), r.body());
    }

    @Test
    void debugRoutesAreForAdminsOnly() throws Exception {
        for (String path : new String[] {"/api/debugging/dump-backend-stacks", "/api/debugging/slow-fail?fail=true",
                "/api/doomer/mass-export?path=config", "/api/admin/qa-only-routes/shift-all-dq-timestamps?projectKey=X&by=1"}) {
            // The qa-only route is called with POST, the others with GET.
            assertEquals(403, call(path.contains("qa-only") ? "POST" : "GET", path, userKey, null).status(), path);
        }
    }

    @Test
    void slowFailMakesBackendCallsFailUntilTurnedOff() throws Exception {
        try {
            assertEquals(200, call("GET", "/api/debugging/slow-fail?fail=true", adminKey(), null).status());
            // While slow-fail is on, internal routes answer 503 with SimulatedFailure in the body.
            BackendHarness.Response failed = call("GET", "/api/doomer/list-datadir", adminKey(), null);
            assertEquals(503, failed.status());
            assertTrue(failed.body().contains("SimulatedFailure"), failed.body());
            // The public API is left alone.
            assertEquals(200, call("GET", "/publicapi/projects/", adminKey(), null).status());
        } finally {
            // delay=0 also clears any delay, so later calls run at normal speed.
            assertEquals(200, call("GET", "/api/debugging/slow-fail?fail=false&delay=0", adminKey(), null).status());
        }
        assertEquals(200, call("GET", "/api/doomer/list-datadir", adminKey(), null).status());
    }

    @Test
    void catalogReindexFindsAMassImportedDataset() throws Exception {
        SerializedProject p = new SerializedProject();
        p.projectKey = "IDXP";
        p.name = "IDXP";
        BackendHarness.createProject(p);
        assertEquals(200, call("POST", "/api/catalog/flush", adminKey(), null).status());
        // Written in place, as a mass import does: no change is published
        File datasets = new File(System.getenv("DIP_HOME"), "config/projects/IDXP/datasets");
        datasets.mkdirs();
        Files.writeString(new File(datasets, "mass_imported.json").toPath(), "{\"type\":\"PostgreSQL\",\"params\":{\"table\":\"t\"}}");
        // Reindexing the project picks up the file written in place, and the flush that follows
        // makes it searchable.
        assertEquals(200, call("GET", "/api/debugging/datacatalog-index-project?projectKey=IDXP", adminKey(), null).status());
        assertEquals(200, call("POST", "/api/catalog/flush", adminKey(), null).status());
        assertTrue(call("GET", "/api/catalog/search?query=mass_imported&facets=%7B%7D", adminKey(), null).body().contains("IDXP.DATASET.mass_imported."));
    }

    @Test
    void dumpsTransactionsAndLocks() throws Exception {
        // Holds a read-write transaction open for 1500 ms on another thread.
        Thread slow = new Thread(() -> {
            try {
                call("GET", "/api/debugging/slow-transaction?durationMs=1500&rw=true", adminKey(), null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        slow.start();
        // The 500 ms wait aims to dump the state while that transaction is still open; a slow
        // start could leave WRITE missing from the dump.
        Thread.sleep(500);
        BackendHarness.Response r = call("GET", "/api/debugging/dump-transactions-state", adminKey(), null);
        // Joined before the assertions so the transaction has ended before the lock dump and the
        // next test.
        slow.join();
        assertEquals(200, r.status());
        assertTrue(r.body().contains("WRITE"), r.body());
        assertEquals(200, call("GET", "/api/debugging/dump-named-locks", adminKey(), null).status());
    }
}
