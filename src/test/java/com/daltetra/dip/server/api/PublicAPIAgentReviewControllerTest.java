/*
 * Tests the agent review endpoints over HTTP. start() launches a python3 LLM provider on an
 * OS-chosen port, read from its first output line. It registers that provider and a socket that
 * never answers as two CustomLLM connections, adds a filesystem connection, and creates project
 * AGREV with a READ_CONF reader and a tools-using agent backed by the answering provider. Reviews
 * are saved in-process by review(), tests and runs go through the API, and the judge is either
 * provider. Each test uses its own review id, so tests and runs are not shared between them.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewTrait;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIAgentReviewControllerTest {
    static final String PK = "AGREV";
    /**
     * Ends with a slash, so sub-paths are appended without one.
     */
    static final String P = "/publicapi/projects/" + PK + "/agent-reviews/";
    static Process llmProvider;
    static ServerSocket silentProvider;
    /**
     * Id the server gave the agent created in start(); every review points at it.
     */
    static String agentId;
    /**
     * Key of a user with READ_CONF only on AGREV: reads succeed, writes and runs get 403.
     */
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        // --port 0 lets the provider choose its port. stderr goes to the test's own output, and
        // stdout is kept to read the port.
        llmProvider = new ProcessBuilder("python3", new File("../stubs/llm_provider.py").getAbsolutePath(), "--port", "0", "--models", "chat-1")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(llmProvider.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // A provider that takes requests and never answers: runs judged by it stay in progress.
        silentProvider = new ServerSocket(0);
        llmConnection("arllm", "http://localhost:" + line.split(" ")[1] + "/v1");
        // The connection names become the middle part of LLM ids such as "customllm:arllm:chat-1"
        // used by the agent and the reviews.
        llmConnection("arsilent", "http://localhost:" + silentProvider.getLocalPort() + "/v1");
        // The root ends in a ${projectKey} placeholder under a fresh temporary directory.
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"ar-files\",\"type\":\"Filesystem\",\"params\":{\"root\":\""
                + Files.createTempDirectory("ar-files") + "/${projectKey}\"}}"));
        readerKey = BackendHarness.createUserWithKey("ar-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = PK;
        p.name = PK;
        p.permissions.add(BackendHarness.item("ar-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);

        String agents = "/publicapi/projects/" + PK + "/agents";
        // The agent is created, fetched whole, its first version's settings edited, and the full
        // object sent back with PUT.
        agentId = ok(call("POST", agents, adminKey(), "{\"name\":\"Guide\",\"type\":\"TOOLS_USING_AGENT\"}")).json().get("id").getAsString();
        JsonObject agent = ok(call("GET", agents + "/" + agentId, adminKey(), null)).json();
        JsonObject settings = agent.getAsJsonArray("versions").get(0).getAsJsonObject().getAsJsonObject("toolsUsingAgentSettings");
        // The id joins the connection name arllm and the model chat-1 declared in llmConnection.
        settings.addProperty("llmId", "customllm:arllm:chat-1");
        settings.addProperty("prompt", "You are a guide to rivers.");
        ok(call("PUT", agents + "/" + agentId, adminKey(), agent.toString()));
    }

    @AfterAll
    static void stop() throws Exception {
        if (llmProvider != null) llmProvider.destroy();
        if (silentProvider != null) silentProvider.close();
    }

    /**
     * Each connection declares the single model chat-1, so the LLM ids used here only ever name
     * that model.
     */
    static void llmConnection(String name, String url) throws Exception {
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"" + name + "\",\"type\":\"CustomLLM\",\"params\":{\"url\":\""
                + url + "\"},\"llmParams\":{\"models\":[{\"id\":\"chat-1\"}]}}"));
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /** A review stored in-process: creating one over the API is refused by the licence. */
    static String review(String id, String judgeLLMId) {
        // The review gets one trait, "On topic", and is saved through the CRUD service in a write
        // transaction with a no-user auth context.
        AgentReview review = new AgentReview();
        review.projectKey = PK;
        review.id = id;
        review.name = id;
        review.agentId = agentId;
        review.settings.judgeLLMId = judgeLLMId;
        AgentReviewTrait trait = new AgentReviewTrait();
        trait.name = "On topic";
        trait.assertion = "The answer speaks of rivers.";
        review.traits.add(trait);
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            SpringUtils.getBean(AgentReviewCRUDService.class).save(review);
            // The commit is needed before the HTTP calls that follow can see the review.
            t.commit("Test agent review " + id);
        }
        return id;
    }

    /**
     * The query is pasted into the JSON without escaping, so it must not contain quotes; every
     * test shares the same reference text. Returns the new test's id.
     */
    static String test(String reviewId, String query) throws Exception {
        return ok(call("POST", P + "tests", adminKey(), "{\"projectKey\":\"" + PK + "\",\"agentReviewId\":\"" + reviewId + "\",\"query\":\"" + query
                + "\",\"reference\":\"Rivers flow to the sea.\"}")).json().get("id").getAsString();
    }

    static JsonArray array(BackendHarness.Response r) {
        return JsonParser.parseString(ok(r).body()).getAsJsonArray();
    }

    /**
     * Polls the futures endpoint every 100 ms for as long as the job is alive, with no upper
     * bound. It then requires a result and returns it.
     */
    static JsonObject future(BackendHarness.Response started) throws Exception {
        JsonObject fr = ok(started).json();
        while (fr.get("alive").getAsBoolean()) {
            Thread.sleep(100);
            fr = ok(call("GET", "/publicapi/futures/" + fr.get("jobId").getAsString(), adminKey(), null)).json();
        }
        assertTrue(fr.get("hasResult").getAsBoolean(), fr.toString());
        return fr.getAsJsonObject("result");
    }

    @Test
    void testsAreEditedAndGoToAndFromADataset() throws Exception {
        String r = review("tests", "customllm:arllm:chat-1");
        String first = test(r, "Where do rivers flow?");
        test(r, "What do rivers carry?");
        JsonObject got = ok(call("GET", P + "tests/" + first, adminKey(), null)).json();
        got.addProperty("query", "Where do rivers end?");
        ok(call("PUT", P + "tests/" + first, adminKey(), got.toString()));
        // The reader key may list tests. Index 0 is expected to be the edited first test, so the
        // list is taken in creation order.
        JsonArray tests = array(call("GET", P + "reviews/" + r + "/tests", readerKey, null));
        assertEquals(2, tests.size());
        assertEquals("Where do rivers end?", tests.get(0).getAsJsonObject().get("query").getAsString());

        // Dataset columns id, query and reference on the ar-files connection, the shape the export
        // writes and the import reads.
        ok(call("POST", "/publicapi/projects/" + PK + "/datasets/", adminKey(), "{\"projectKey\":\"" + PK + "\",\"name\":\"ar_tests\",\"type\":\"Filesystem\","
                + "\"params\":{\"connection\":\"ar-files\",\"path\":\"/ar_tests\"},\"schema\":{\"columns\":[{\"name\":\"id\",\"type\":\"string\"},"
                + "{\"name\":\"query\",\"type\":\"string\"},{\"name\":\"reference\",\"type\":\"string\"}]}}"));
        // Export takes the bare dataset name, while create-from-dataset below takes the
        // project-qualified name PK.ar_tests.
        assertEquals(2, future(call("POST", P + "reviews/" + r + "/tests/actions/export-to-dataset?fullDatasetName=ar_tests", adminKey(), "{}"))
                .get("nbRows").getAsInt());
        String copy = review("copy", "customllm:arllm:chat-1");
        assertEquals(2, future(call("POST", P + "reviews/" + copy + "/tests/actions/create-from-dataset?fullDatasetName=" + PK + ".ar_tests", adminKey(), "{}"))
                .getAsJsonArray("testIds").size());
        JsonArray copied = array(call("GET", P + "reviews/" + copy + "/tests", adminKey(), null));
        assertEquals("Where do rivers end?", copied.get(0).getAsJsonObject().get("query").getAsString());
        assertEquals("Rivers flow to the sea.", copied.get(1).getAsJsonObject().get("reference").getAsString());

        // Deleting a test makes it 404. Deleting review copy also deletes its tests, so their
        // listing is empty rather than an error.
        ok(call("DELETE", P + "tests/" + first, adminKey(), null));
        assertEquals(404, call("GET", P + "tests/" + first, adminKey(), null).status());
        ok(call("DELETE", P + "reviews/" + copy, adminKey(), null));
        assertEquals(0, array(call("GET", P + "reviews/" + copy + "/tests", adminKey(), null)).size());
        assertEquals(404, call("GET", P + "reviews/" + copy, adminKey(), null).status());
    }

    @Test
    void aRunAsksTheAgentAndTheJudgeThenPeopleReviewItsResults() throws Exception {
        String r = review("runs", "customllm:arllm:chat-1");
        test(r, "Where do rivers flow?");
        test(r, "What do rivers carry?");
        // Without wait=false the call returns only once the run is finished, so status is already
        // DONE and both tests are done.
        JsonObject run = ok(call("POST", P + "reviews/" + r + "/runs?runName=first", adminKey(), null)).json();
        assertEquals("DONE", run.get("status").getAsString(), run.toString());
        assertEquals(2, run.get("nbDone").getAsInt());
        String runId = run.get("id").getAsString();

        JsonArray results = array(call("GET", P + "results?agentReviewId=" + r + "&runId=" + runId, readerKey, null));
        assertEquals(2, results.size());
        JsonObject result = results.get(0).getAsJsonObject();
        assertTrue(result.get("answer").getAsString().toLowerCase().contains("river"), result.toString());
        JsonObject verdict = result.getAsJsonArray("traitResults").get(0).getAsJsonObject();
        // Either verdict is accepted because the judge's answer is not fixed; only its shape is
        // checked.
        assertTrue(Set.of("PASS", "FAIL").contains(verdict.get("outcome").getAsString()), verdict.toString());
        String resultId = result.get("id").getAsString();
        assertEquals(resultId, ok(call("GET", P + "results/" + resultId, adminKey(), null)).json().get("id").getAsString());
        assertEquals("On topic", array(call("GET", P + "reviews/" + r + "/runs/" + runId + "/traits", adminKey(), null))
                .get(0).getAsJsonObject().get("name").getAsString());

        assertEquals("renamed", ok(call("POST", P + "reviews/" + r + "/runs/" + runId + "/actions/rename?newName=renamed", adminKey(), null))
                .json().get("name").getAsString());
        // The rerun points back through rerunOf, and its name is the current name plus " (rerun)":
        // "renamed" gives "renamed (rerun)".
        JsonObject rerun = ok(call("POST", P + "reviews/" + r + "/runs/actions/rerun?runId=" + runId, adminKey(), null)).json();
        assertEquals(runId, rerun.get("rerunOf").getAsString());
        assertEquals("renamed (rerun)", rerun.get("name").getAsString());
        assertEquals(2, array(call("GET", P + "reviews/" + r + "/runs", adminKey(), null)).size());

        String hr = ok(call("POST", P + "human-reviews", adminKey(), "{\"projectKey\":\"" + PK + "\",\"resultId\":\"" + resultId
                + "\",\"rating\":4,\"comment\":\"Fine\"}")).json().get("id").getAsString();
        JsonObject gotHr = ok(call("GET", P + "human-reviews/" + hr, adminKey(), null)).json();
        // author and createdOn were not sent; the server fills them in.
        assertTrue(gotHr.has("author") && gotHr.has("createdOn"), gotHr.toString());
        gotHr.addProperty("rating", 2);
        assertEquals(2, ok(call("PUT", P + "human-reviews/" + hr, adminKey(), gotHr.toString())).json().get("rating").getAsInt());
        assertEquals(1, array(call("GET", P + "human-reviews?resultId=" + resultId, adminKey(), null)).size());

        // An override is keyed by the result and the traitId taken from the judge's verdict above.
        String to = ok(call("POST", P + "trait-overrides", adminKey(), "{\"projectKey\":\"" + PK + "\",\"resultId\":\"" + resultId + "\",\"traitId\":\""
                + verdict.get("traitId").getAsString() + "\",\"outcome\":\"FAIL\"}")).json().get("id").getAsString();
        JsonObject gotTo = ok(call("GET", P + "trait-overrides/" + to, adminKey(), null)).json();
        gotTo.addProperty("outcome", "PASS");
        assertEquals("PASS", ok(call("PUT", P + "trait-overrides/" + to, adminKey(), gotTo.toString())).json().get("outcome").getAsString());
        assertEquals(1, array(call("GET", P + "trait-overrides?resultId=" + resultId, adminKey(), null)).size());
        ok(call("DELETE", P + "trait-overrides/" + to, adminKey(), null));
        assertEquals(404, call("GET", P + "trait-overrides/" + to, adminKey(), null).status());

        // Deleting the run also removes its results and the human reviews attached to them.
        ok(call("DELETE", P + "reviews/" + r + "/runs/" + runId, adminKey(), null));
        assertEquals(404, call("GET", P + "results/" + resultId, adminKey(), null).status());
        assertEquals(404, call("GET", P + "human-reviews/" + hr, adminKey(), null).status());
    }

    @Test
    void anAbortedRunStopsWhileTheJudgeIsAsked() throws Exception {
        // The judge is the socket that never replies, so the run cannot finish by itself;
        // wait=false returns it while RUNNING.
        String r = review("abort", "customllm:arsilent:chat-1");
        test(r, "Where do rivers flow?");
        JsonObject run = ok(call("POST", P + "reviews/" + r + "/runs?wait=false", adminKey(), null)).json();
        assertEquals("RUNNING", run.get("status").getAsString());
        String path = P + "reviews/" + r + "/runs/" + run.get("id").getAsString();
        JsonObject aborted = ok(call("POST", path + "/actions/abort", adminKey(), null)).json();
        assertEquals("ABORTED", aborted.get("status").getAsString());
        // nbDone stays 0 because the judge never answered for the only test.
        assertEquals(0, aborted.get("nbDone").getAsInt());
        assertNotNull(ok(call("GET", path, adminKey(), null)).json().get("endedOn"));
    }

    @Test
    void rulesOfLicenceRightsAndExistence() throws Exception {
        // Creating a review over the API is refused by the licence with 403.
        BackendHarness.Response refused = call("POST", P + "reviews", adminKey(), "{\"projectKey\":\"" + PK + "\",\"name\":\"x\",\"agentId\":\"" + agentId + "\"}");
        assertEquals(403, refused.status());
        assertTrue(refused.body().contains("not available in your license"), refused.body());
        // A body whose projectKey differs from the path's AGREV gives 400.
        assertEquals(400, call("POST", P + "reviews", adminKey(), "{\"projectKey\":\"OTHER\",\"name\":\"x\"}").status());

        String r = review("rules", "customllm:arllm:chat-1");
        // The reader sees the review in the listing exactly once.
        assertEquals(1, array(call("GET", P + "reviews", readerKey, null)).asList().stream()
                .filter(e -> e.getAsJsonObject().get("id").getAsString().equals(r)).count());
        assertEquals(403, call("POST", P + "tests", readerKey, "{\"projectKey\":\"" + PK + "\",\"agentReviewId\":\"" + r + "\",\"query\":\"q\"}").status());
        assertEquals(403, call("POST", P + "reviews/" + r + "/runs", readerKey, null).status());
        assertEquals(403, call("DELETE", P + "reviews/" + r, readerKey, null).status());

        assertEquals(404, call("GET", P + "reviews/nosuch", adminKey(), null).status());
        assertEquals(404, call("POST", P + "tests", adminKey(), "{\"projectKey\":\"" + PK + "\",\"agentReviewId\":\"nosuch\",\"query\":\"q\"}").status());
        assertEquals(404, call("POST", P + "reviews/nosuch/runs", adminKey(), null).status());
        // The "rules" review has no tests, so starting a run on it gives 400, not 404.
        assertEquals(400, call("POST", P + "reviews/" + r + "/runs", adminKey(), null).status());
        // An unknown resultId makes creating a human review 404.
        assertEquals(404, call("POST", P + "human-reviews", adminKey(), "{\"projectKey\":\"" + PK + "\",\"resultId\":\"nosuch\"}").status());
    }
}
