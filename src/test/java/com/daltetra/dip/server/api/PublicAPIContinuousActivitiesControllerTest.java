/*
 * Tests the public API for a project's continuous activities against a live backend. The setup
 * creates a reader user and a project it may only read, plus a filesystem connection on a temp
 * directory. It also adds two SSE streaming endpoints: one is fed by a local Python stub and one
 * points at a closed port. Three recipes read from them. Tests push lines to the stub, start and
 * stop recipes, and poll dataset data or activity state with await, because syncing runs in the
 * background. All tests share one stub process and the same recipes, so each test stops what it
 * started to keep the listing and start checks of the others valid.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonObject;

class PublicAPIContinuousActivitiesControllerTest {
    /**
     * P is the project's API root. C is the activities root, to which a recipe id and "start",
     * "stop" or "/" are appended.
     */
    static final String P = "/publicapi/projects/CONTINUOUS/";
    static final String C = P + "continuous-activities/";
    /**
     * Set once in start and shared by all tests. sse is the stub process, which stop destroys if
     * it was started.
     */
    static String readerKey;
    static String sseUrl;
    static Process sse;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("ca-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = p.name = "CONTINUOUS";
        p.permissions.add(BackendHarness.item("ca-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        // The temp directory becomes the root of connection "ca-files", on which recipe creates
        // every output dataset.
        String root = Files.createTempDirectory("ca-files").toString();
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"ca-files\",\"type\":\"Filesystem\",\"params\":{\"root\":\"" + root + "\"}}"));
        // Port 0 lets the stub pick a free port. Its stderr goes to the test output, and its
        // stdout is kept so the port can be read from it.
        sse = new ProcessBuilder("python3", new File("../stubs/sse_stub.py").getAbsolutePath(), "--port", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        sseUrl = "http://localhost:" + new BufferedReader(new InputStreamReader(sse.getInputStream(), StandardCharsets.UTF_8)).readLine().split(" ")[1] + "/clicks";
        ok(call("POST", P + "streamingendpoints/", adminKey(), "{\"id\":\"clicks\",\"type\":\"httpsse\",\"params\":{\"url\":\"" + sseUrl + "\"}}"));
        // Nothing listens on port 1, so the loop reading "down" fails each attempt with a refused
        // connection.
        ok(call("POST", P + "streamingendpoints/", adminKey(), "{\"id\":\"down\",\"type\":\"httpsse\",\"params\":{\"url\":\"http://localhost:1/none\"}}"));
        // "live" and "broken" are csync recipes over the two endpoints. "copy" is a plain sync
        // recipe over live's output, used to check that only continuous recipes are listed and
        // startable.
        recipe("live", "csync", "clicks", "clicks_copy");
        recipe("broken", "csync", "down", "down_copy");
        recipe("copy", "sync", "clicks_copy", "copy_of_copy");
    }

    @AfterAll
    static void stop() {
        if (sse != null) sse.destroy();
    }

    /**
     * Fails the test with the server's body as the message unless the status is 200, and returns
     * the response for chaining.
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /**
     * Builds a prototype with one "main" input ref and one "main" output ref. The output dataset
     * is placed on the ca-files connection.
     */
    static void recipe(String name, String type, String input, String output) throws Exception {
        ok(call("POST", P + "recipes/", adminKey(), "{\"recipePrototype\":{\"projectKey\":\"CONTINUOUS\",\"name\":\"" + name + "\",\"type\":\"" + type + "\","
                + "\"inputs\":{\"main\":{\"items\":[{\"ref\":\"" + input + "\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"" + output + "\"}]}}},"
                + "\"creationSettings\":{\"outputDatasetSettings\":{\"connectionId\":\"ca-files\"}}}"));
    }

    static void post(String lines) throws Exception {
        // Sends the newline-separated JSON lines to the stub as one POST. The reply is read but
        // its status is not checked.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(sseUrl)).POST(HttpRequest.BodyPublishers.ofString(lines)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Calls until the body passes, for at most 20 s. */
    static String await(String path, Predicate<String> test) throws Exception {
        String body = null;
        // Polls every 200 ms, sleeping in the loop update after each failed test. Each call must
        // answer 200, or ok fails at once. On timeout, the message carries the last body seen.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            body = ok(call("GET", path, adminKey(), null)).body();
            if (test.test(body)) return body;
        }
        throw new AssertionError(path + " answered " + body);
    }

    @Test
    void syncsAnSSEStreamIntoADatasetUntilStopped() throws Exception {
        // The two lines are posted before the activity starts, yet both are expected in the
        // dataset. Numbers arrive as strings, so clicks 3 is stored as "3".
        post("{\"user\":\"ann\",\"clicks\":3}\n{\"user\":\"bob\",\"clicks\":12}\n");
        JsonObject state = ok(call("POST", C + "live/start", adminKey(), "{}")).json();
        // The two fields are joined into one string so that one assertion reports both on failure.
        assertEquals("STARTED true", state.get("desiredState").getAsString() + " " + state.get("running").getAsBoolean());
        String data = P + "datasets/clicks_copy/data?format=json";
        await(data, b -> b.equals("[[\"ann\",\"3\"],[\"bob\",\"12\"]]"));
        // The extra field does not appear in the expected row ["cid","1"], so the dataset keeps
        // only its user and clicks columns.
        post("{\"user\":\"cid\",\"clicks\":1,\"extra\":true}\n");
        await(data, b -> b.endsWith(",[\"cid\",\"1\"]]"));

        // The list is read with the reader key, so READ_CONF is enough to list activities.
        String list = ok(call("GET", C, readerKey, null)).body();
        assertTrue(list.contains("\"recipeId\":\"live\",\"recipeType\":\"csync\",\"desiredState\":\"STARTED\""), list);
        // Expecting "broken" as STOPPED relies on the restart test stopping it before it ends.
        assertTrue(list.contains("\"recipeId\":\"broken\",\"recipeType\":\"csync\",\"desiredState\":\"STOPPED\""), list);
        // "copy" is a sync recipe, so it must not be listed at all.
        assertFalse(list.contains("\"copy\""), list);
        state = ok(call("GET", C + "live/", adminKey(), null)).json();
        assertTrue(state.get("running").getAsBoolean() && state.has("currentRunFutureId"), state.toString());
        // The reader sees the state without the future ids
        assertFalse(ok(call("GET", C + "live/", readerKey, null)).json().has("currentRunFutureId"));

        ok(call("POST", C + "live/stop", adminKey(), null));
        state = ok(call("GET", C + "live/", adminKey(), null)).json();
        // After stop, both the desired state and the running flag change.
        assertEquals("STOPPED false", state.get("desiredState").getAsString() + " " + state.get("running").getAsBoolean());

        // Started again, it goes on after the last message written
        ok(call("POST", C + "live/start", adminKey(), "{}"));
        // The expected body holds each earlier row exactly once, so a restart resumes after "cid"
        // instead of replaying the stream.
        post("{\"user\":\"dan\",\"clicks\":2}\n");
        // await returns the matching body, so the exact equality is checked on that same answer.
        assertEquals("[[\"ann\",\"3\"],[\"bob\",\"12\"],[\"cid\",\"1\"],[\"dan\",\"2\"]]", await(data, b -> b.contains("dan")));
        ok(call("POST", C + "live/stop", adminKey(), null));
    }

    @Test
    void restartsAFailingLoopWithTheBackoffOfItsParameters() throws Exception {
        // With a 50 ms first delay capped at 100 ms, many failed attempts fit in the 20 s that
        // await allows.
        ok(call("POST", C + "broken/start", adminKey(), "{\"initialRestartDelayMS\":50,\"maxRestartDelayMS\":100}"));
        // The regex accepts 3 to 9 or any count of two or more digits. For example, 12 matches
        // through \d\d, while 2 does not.
        String state = await(C + "broken/", b -> b.matches(".*\"failedAttemptCount\":([3-9]|\\d\\d).*"));
        // The failure text reports the refused connection to port 1.
        assertTrue(state.contains("\"lastFailure\":\"IOException: Connection refused"), state);
        ok(call("POST", C + "broken/stop", adminKey(), null));
        // A long wait after a failure: one attempt in the time given
        ok(call("POST", C + "broken/start", adminKey(), "{\"initialRestartDelayMS\":60000,\"maxRestartDelayMS\":60000}"));
        Thread.sleep(1000);
        // The trailing comma keeps counts such as 10 or 11 from matching "attemptCount":1.
        assertTrue(ok(call("GET", C + "broken/", adminKey(), null)).body().contains("\"attemptCount\":1,"));
        ok(call("POST", C + "broken/stop", adminKey(), null));
    }

    @Test
    void rules() throws Exception {
        BackendHarness.Response r = call("POST", C + "copy/start", adminKey(), "{}");
        // Starting a sync recipe is refused with 400, and the message names its type.
        assertTrue(r.status() == 400 && r.body().contains("Recipe is not continuous: sync"), r.body());
        // A restartDelayMultiplier of 0.5 is refused with 400, so "broken" is not started here.
        assertEquals(400, call("POST", C + "broken/start", adminKey(), "{\"restartDelayMultiplier\":0.5}").status());
        // Each case is "METHOD path", split on the space. No recipe "nope" exists, so both calls
        // answer 404.
        for (String c : new String[] {"GET nope/", "POST nope/start"}) {
            assertEquals(404, call(c.split(" ")[0], C + c.split(" ")[1], adminKey(), "{}").status(), c);
        }
        // The reader's READ_CONF allows reading state but not starting or stopping.
        for (String c : new String[] {"POST live/start", "POST live/stop"}) {
            assertEquals(403, call(c.split(" ")[0], C + c.split(" ")[1], readerKey, "{}").status(), c);
        }
        // A fresh user with no project permission cannot even list activities.
        assertEquals(403, call("GET", C, BackendHarness.createUserWithKey("ca-outsider"), null).status());
    }
}
