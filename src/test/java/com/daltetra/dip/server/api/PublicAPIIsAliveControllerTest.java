/*
 * Checks liveness reporting for the whole instance and for single projects through the public
 * admin endpoints. Reading liveness needs no key, while changing it needs the admin key. The
 * instance state overrides a project's own state: while the instance is set not alive, every
 * project reports 503. Projects P1, P2 and P3 are not created by this class, yet their liveness
 * can still be set and read by key.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;

class PublicAPIIsAliveControllerTest {
    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
    }

    @Test
    void instanceAndProjectLiveness() throws Exception {
        // A null key makes the call anonymous.
        assertEquals(200, call("GET", "/publicapi/admin/isAlive", null, null).status());

        assertEquals(200, call("PUT", "/publicapi/admin/projects/P1/set-not-alive", adminKey(), null).status());
        BackendHarness.Response p1 = call("GET", "/publicapi/admin/projects/P1/isAlive", null, null);
        // A project that is not alive answers 503 with "alive": false in the body.
        assertEquals(503, p1.status());
        assertFalse(p1.json().get("alive").getAsBoolean());
        assertEquals(200, call("GET", "/publicapi/admin/projects/P2/isAlive", null, null).status());

        // A project is not alive while the instance is not, whatever its own state.
        assertEquals(200, call("PUT", "/publicapi/admin/set-not-alive", adminKey(), null).status());
        assertEquals(503, call("GET", "/publicapi/admin/isAlive", null, null).status());
        assertEquals(503, call("GET", "/publicapi/admin/projects/P2/isAlive", null, null).status());

        // Both flags are restored because the tests share one backend and
        // onlyAnAdminChangesLiveness expects the instance alive; restoring the instance alone
        // would leave P1 at 503.
        assertEquals(200, call("PUT", "/publicapi/admin/set-alive", adminKey(), null).status());
        assertEquals(200, call("PUT", "/publicapi/admin/projects/P1/set-alive", adminKey(), null).status());
        assertEquals(200, call("GET", "/publicapi/admin/isAlive", null, null).status());
        assertEquals(200, call("GET", "/publicapi/admin/projects/P1/isAlive", null, null).status());
    }

    @Test
    void onlyAnAdminChangesLiveness() throws Exception {
        String userKey = BackendHarness.createUserWithKey("alive-user");
        // No key and a non-admin key are both refused, and the reads that follow show the refused
        // calls changed nothing.
        assertEquals(403, call("PUT", "/publicapi/admin/set-not-alive", null, null).status());
        assertEquals(403, call("PUT", "/publicapi/admin/set-not-alive", userKey, null).status());
        assertEquals(403, call("PUT", "/publicapi/admin/projects/P3/set-not-alive", userKey, null).status());
        assertEquals(200, call("GET", "/publicapi/admin/isAlive", null, null).status());
        assertEquals(200, call("GET", "/publicapi/admin/projects/P3/isAlive", null, null).status());
    }
}
