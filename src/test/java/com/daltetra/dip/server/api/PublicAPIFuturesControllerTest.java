/*
 * Exercises the public futures endpoints for listing, peeking, fetching a result and aborting, and
 * the rules on which callers may see or act on a future. Each future is started directly through
 * FutureService as a named user, and its task blocks on a CountDownLatch. The test therefore
 * decides when the task ends, and each test releases its latch in a finally block. The list and
 * contains helpers query the listing endpoint and search the returned array by jobId.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

class PublicAPIFuturesControllerTest {
    /**
     * Keys of the owning user and of an unrelated user, created once in start.
     */
    static String ownerKey;
    static String otherKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        ownerKey = BackendHarness.createUserWithKey("futures-owner");
        otherKey = BackendHarness.createUserWithKey("futures-other");
    }

    /** Starts, as the user, a task that waits for the latch and then answers 42. */
    static String startFuture(String login, CountDownLatch latch) throws Exception {
        return startFuture(login, latch, null);
    }

    /**
     * Resolves the user's auth context inside a read transaction, then runs the task under that
     * identity. A non-null projectKey adds a PROJECT target for that project, which lets readers
     * of the project see the future; the service's jobId is returned.
     */
    static String startFuture(String login, CountDownLatch latch, String projectKey) throws Exception {
        DSSAuthCtx owner;
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            owner = DSSAuthCtx.forUserLogin(SpringUtils.getBean(UsersDAO.class).getOrNull(login));
        }
        FutureResponse<Integer> fr = SpringUtils.getBean(FutureService.class).runFuture(new SimpleFutureThread<Integer>(owner) {
            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = FuturePayload.newSimple("test", "Waiting task");
                if (projectKey != null) fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, "x", "x", "PROJECT"));
                return fp;
            }

            @Override
            protected Integer compute() throws Exception {
                // Blocks until the test counts the latch down, so the future stays alive for as
                // long as the test needs it.
                latch.await();
                return 42;
            }
        }, 0, new TypeToken<FutureResponse<Integer>>() {});
        return fr.jobId;
    }

    /**
     * The query is either empty or "?allUsers=true"; a status other than 200 fails with the body
     * as the message.
     */
    private static JsonArray list(String key, String query) throws Exception {
        BackendHarness.Response r = call("GET", "/publicapi/futures/" + query, key, null);
        assertEquals(200, r.status(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonArray();
    }

    private static boolean contains(JsonArray futures, String jobId) {
        // Stops at the first entry whose jobId matches.
        for (var f : futures) if (f.getAsJsonObject().get("jobId").getAsString().equals(jobId)) return true;
        return false;
    }

    @Test
    void ownerFollowsFutureToItsResult() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        String jobId = startFuture("futures-owner", latch);

        assertTrue(contains(list(ownerKey, ""), jobId));
        // Peeking while the task still waits on the latch must report it alive and without a
        // result.
        BackendHarness.Response peek = call("GET", "/publicapi/futures/" + jobId + "?peek=true", ownerKey, null);
        assertTrue(peek.json().get("alive").getAsBoolean());
        assertFalse(peek.json().get("hasResult").getAsBoolean());

        latch.countDown();
        // Joining the worker thread makes the next GET see the finished result instead of racing
        // the task.
        SpringUtils.getBean(FutureService.class).getAllThreads().get(jobId).join();
        BackendHarness.Response done = call("GET", "/publicapi/futures/" + jobId, ownerKey, null);
        assertEquals(42, done.json().get("result").getAsInt());
        // The result is handed out once; the future is then forgotten.
        assertEquals(400, call("GET", "/publicapi/futures/" + jobId, ownerKey, null).status());
    }

    @Test
    void othersNeitherSeeNorAbort() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        String jobId = startFuture("futures-owner", latch);
        try {
            assertFalse(contains(list(otherKey, ""), jobId));
            // Asking for all users still hides another user's future from a plain user with no
            // project access.
            assertFalse(contains(list(otherKey, "?allUsers=true"), jobId));
            assertEquals(403, call("GET", "/publicapi/futures/" + jobId + "?peek=true", otherKey, null).status());
            assertEquals(403, call("DELETE", "/publicapi/futures/" + jobId, otherKey, null).status());
            // The admin sees every future, but only asks for them all with allUsers: the global key is no user.
            assertTrue(contains(list(adminKey(), "?allUsers=true"), jobId));
            // The admin key with no allUsers flag gets 400.
            assertEquals(400, call("GET", "/publicapi/futures/", adminKey(), null).status());
        } finally {
            latch.countDown();
        }
    }

    @Test
    void projectReadersSeeTheProjectsFutures() throws Exception {
        SerializedProject p = new SerializedProject();
        p.projectKey = "FUTURES";
        // Gives futures-other READ_CONF on FUTURES, and the future is then started with FUTURES as
        // its target.
        p.permissions.add(BackendHarness.item("futures-other", Privileges.ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        CountDownLatch latch = new CountDownLatch(1);
        String jobId = startFuture("futures-owner", latch, "FUTURES");
        try {
            assertTrue(contains(list(otherKey, "?allUsers=true"), jobId));
            assertEquals(200, call("GET", "/publicapi/futures/" + jobId + "?peek=true", otherKey, null).status());
        } finally {
            latch.countDown();
        }
    }

    @Test
    void ownerAbortsFuture() throws Exception {
        // This latch is never counted down, so the task can end only through the abort.
        String jobId = startFuture("futures-owner", new CountDownLatch(1));
        assertEquals(200, call("DELETE", "/publicapi/futures/" + jobId, ownerKey, null).status());
        SpringUtils.getBean(FutureService.class).getAllThreads().get(jobId).join();
        BackendHarness.Response r = call("GET", "/publicapi/futures/" + jobId, ownerKey, null);
        assertTrue(r.json().get("aborted").getAsBoolean());
        assertFalse(r.json().get("hasResult").getAsBoolean());
        // After the GET above has handed out the aborted state, the job is gone, so a second abort
        // is rejected with 400, as is an abort of an unknown history entry.
        assertEquals(400, call("DELETE", "/publicapi/futures/" + jobId, ownerKey, null).status());
        assertEquals(400, call("DELETE", "/publicapi/futures/history/nothing", ownerKey, null).status());
    }
}
