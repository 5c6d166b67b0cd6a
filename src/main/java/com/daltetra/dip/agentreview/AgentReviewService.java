/*
 * Keeps the objects an agent review owns in the internal database and runs the review. These
 * objects are tests written by hand or read from a dataset, runs, their per-test results, and the
 * human reviews and trait overrides attached to results. startRun_NT saves a run as RUNNING and
 * hands a RunThread to the future service. That thread puts each query to the agent and each trait
 * to the judge LLM, saving the result and the run after every test. runThreads links live runs to
 * their threads, so abortRun and deleteRun can stop them and wait.
 */
package com.daltetra.dip.agentreview;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

/**
 * The tests, runs, results, human reviews and trait overrides of agent reviews. A run puts each test's
 * query to the agent through the LLM mesh ({@code agent:<agentId>}), then asks the review's judge LLM
 * whether the answer satisfies each trait, in a background task that can be aborted.
 */
@Service
public class AgentReviewService {
    static DKULogger logger = DKULogger.getLogger("dku.agentreview");

    /**
     * Values stored in the kind column; changing one hides rows already saved under the old value.
     */
    static final String TEST = "test";
    static final String RUN = "run";
    static final String RESULT = "result";
    static final String HUMAN_REVIEW = "human_review";
    static final String TRAIT_OVERRIDE = "trait_override";
    /**
     * Matches PASS or FAIL only as whole words, so PASSED and FAILURE do not count. The first
     * match in the text wins.
     */
    private static final Pattern VERDICT = Pattern.compile("\\b(PASS|FAIL)\\b");

    @Autowired private AgentReviewInternalDB db;
    @Autowired private AgentReviewCRUDService crudService;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private FutureService futureService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetDeletionService datasetDeletionService;

    /** The runs in progress in this process, by run id. */
    private final Map<String, RunThread> runThreads = new ConcurrentHashMap<>();

    public void checkAgentReviewWritePermission(AuthCtx authCtx, String projectKey) throws DKUSecurityException {
        projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
    }

    /**
     * Reads one object and parses it as clazz. A missing row becomes NotFoundException with the
     * kind spelled with spaces; for example, human_review gives "Agent review human review does
     * not exist".
     */
    private <T> T get(String kind, String projectKey, String id, Class<T> clazz) throws SQLException {
        String json = db.get(kind, projectKey, id);
        if (json == null) throw new NotFoundException("Agent review " + kind.replace('_', ' ') + " does not exist: " + projectKey + "." + id);
        return JSON.parse(json, clazz);
    }

    private <T> List<T> list(String kind, Class<T> clazz, String projectKey, String... filters) throws SQLException {
        return db.list(kind, projectKey, filters).stream().map(json -> JSON.parse(json, clazz)).toList();
    }

    /* Tests */

    /** The review's tests, or those of the ids, read as the stream is consumed. */
    public Stream<AgentReviewTest> streamTests(String projectKey, String agentReviewId, List<String> testIds) throws IOException {
        try {
            // Rows are read lazily. When ids are given, tests not in the list are silently dropped
            // and creation order is kept, unlike listTests.
            Stream<AgentReviewTest> tests = db.stream(TEST, projectKey, "review_id", agentReviewId).map(json -> JSON.parse(json, AgentReviewTest.class));
            return testIds == null ? tests : tests.filter(t -> testIds.contains(t.id));
        } catch (SQLException e) {
            throw new IOException("Could not read the tests of agent review " + agentReviewId, e);
        }
    }

    /** The review's tests, or those of the ids (each of which must be one of them). */
    private List<AgentReviewTest> listTests(String projectKey, String agentReviewId, List<String> testIds) throws SQLException {
        // Loads all of the review's tests, then picks them in the order of testIds. For example,
        // ids b, a return b then a. An unknown id fails the whole call, and a repeated id yields
        // that test twice.
        List<AgentReviewTest> all = list(TEST, AgentReviewTest.class, projectKey, "review_id", agentReviewId);
        if (testIds == null) return all;
        List<AgentReviewTest> ret = new ArrayList<>();
        for (String id : testIds) {
            ret.add(all.stream().filter(t -> t.id.equals(id)).findFirst()
                    .orElseThrow(() -> new NotFoundException("Agent review test does not exist: " + projectKey + "." + id)));
        }
        return ret;
    }

    public AgentReviewTest getTest(String projectKey, String testId) throws SQLException {
        return get(TEST, projectKey, testId, AgentReviewTest.class);
    }

    public AgentReviewTest createTest(AuthCtx authCtx, AgentReviewTest test) throws SQLException {
        if (StringUtils.isBlank(test.query)) throw new IllegalArgumentException("A test needs a query");
        // Ten random alphanumeric characters; any id the caller sent is replaced.
        test.id = RandomStringUtils.randomAlphanumeric(10);
        test.createdBy = authCtx.getAssociatedDSSUserOrIdentifier();
        // Creation and last change share one timestamp.
        test.createdOn = test.lastModifiedOn = System.currentTimeMillis();
        // Tests carry no run or result id, so a deleteAll by run_id never reaches them.
        db.save(TEST, test.id, test.projectKey, test.agentReviewId, null, null, JSON.json(test));
        return test;
    }

    /** Replaces the query and expected answer of the test, which stays in its review. */
    public AgentReviewTest updateTest(AuthCtx authCtx, AgentReviewTest test) throws SQLException {
        // Loading first makes a missing test fail as not found. It also keeps the stored review,
        // creator and creation time whatever the caller sent.
        AgentReviewTest existing = getTest(test.projectKey, test.id);
        if (StringUtils.isBlank(test.query)) throw new IllegalArgumentException("A test needs a query");
        existing.query = test.query;
        existing.reference = test.reference;
        existing.lastModifiedOn = System.currentTimeMillis();
        db.save(TEST, existing.id, existing.projectKey, existing.agentReviewId, null, null, JSON.json(existing));
        return existing;
    }

    public void deleteTest(String projectKey, String testId) throws SQLException {
        if (!db.delete(TEST, projectKey, testId)) throw new NotFoundException("Agent review test does not exist: " + projectKey + "." + testId);
    }

    private Dataset getDataset(DatasetLoc loc) {
        // The dataset is read in its own read transaction, which is closed before any row is
        // processed.
        try (Transaction t = transactionService.beginRead()) {
            return datasetAccessService.getMandatoryUnsafe(loc.getProjectKey(), loc.getName());
        }
    }

    /** A background task making one test of each row of the dataset; no permission check. */
    public FutureResponse<AgentReviewCreateTestsFromDatasetResult> createTestsFromDataset(AuthCtx authCtx, String projectKey, String agentReviewId,
            DatasetLoc datasetLoc, AgentReviewCreateTestsFromDatasetRequest request) throws InterruptedException {
        return futureService.runFuture(new SimpleFutureThread<AgentReviewCreateTestsFromDatasetResult>(authCtx) {
            @Override
            protected AgentReviewCreateTestsFromDatasetResult compute() throws Exception {
                AgentReviewCreateTestsFromDatasetResult ret = new AgentReviewCreateTestsFromDatasetResult();
                // Rows are read as string arrays in the order of reader.columns().
                try (DatasetHandler in = DatasetHandlerFactory.build(authCtx, getDataset(datasetLoc)); DatasetHandler.RowReader reader = in.read(null)) {
                    int queryIndex = reader.columns().indexOf(request.queryColumn);
                    // A missing reference column is allowed: indexOf gives -1 and every test gets
                    // a null reference. A missing query column fails before any test is made.
                    int referenceIndex = reader.columns().indexOf(request.referenceColumn);
                    if (queryIndex < 0) throw new IllegalArgumentException("Dataset " + datasetLoc + " has no column " + request.queryColumn);
                    String[] row;
                    while ((row = reader.next()) != null) {
                        // A query that is empty or only whitespace is counted as skipped. For
                        // example, 10 rows with 2 blank queries give 8 tests and nbSkippedRows =
                        // 2.
                        if (StringUtils.isBlank(row[queryIndex])) {
                            ret.nbSkippedRows++;
                            continue;
                        }
                        AgentReviewTest test = new AgentReviewTest();
                        test.projectKey = projectKey;
                        test.agentReviewId = agentReviewId;
                        test.query = row[queryIndex];
                        test.reference = referenceIndex < 0 ? null : row[referenceIndex];
                        // Each test is saved as soon as its row is read, so a failure midway keeps
                        // the tests already created.
                        ret.testIds.add(createTest(authCtx, test).id);
                    }
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                return payload("createAgentReviewTests", "Create tests of agent review " + agentReviewId + " from " + datasetLoc, projectKey, agentReviewId);
            }
        }, 0, new TypeToken<FutureResponse<AgentReviewCreateTestsFromDatasetResult>>() {});
    }

    /** A background task writing the tests as rows of the dataset; no permission check. */
    public FutureResponse<AgentReviewExportTestsToDatasetResult> exportTestsToDataset(AuthCtx authCtx, String projectKey, String agentReviewId,
            DatasetLoc datasetLoc, AgentReviewExportTestsToDatasetRequest request) throws InterruptedException {
        return futureService.runFuture(new SimpleFutureThread<AgentReviewExportTestsToDatasetResult>(authCtx) {
            @Override
            protected AgentReviewExportTestsToDatasetResult compute() throws Exception {
                Dataset target = getDataset(datasetLoc);
                // The written columns come from the dataset's schema, not from the request, and
                // each row follows their order.
                List<String> columns = target.getSchema().getColumns().stream().map(c -> c.name).toList();
                if (!columns.contains(request.queryColumn)) throw new IllegalArgumentException("Dataset " + datasetLoc + " has no column " + request.queryColumn);
                AgentReviewExportTestsToDatasetResult ret = new AgentReviewExportTestsToDatasetResult();
                try (DatasetHandler out = DatasetHandlerFactory.build(authCtx, target); DatasetHandler.RowWriter writer = out.write(request.append)) {
                    // listTests is used so that an unknown test id fails the export and rows
                    // follow the order of testIds.
                    for (AgentReviewTest test : listTests(projectKey, agentReviewId, request.testIds)) {
                        // Each schema column gets a value: id gets the test id, the query and
                        // reference columns get their texts, and any other column gets null. For
                        // example, columns id, query, note give the test id, its query, null.
                        writer.write(columns.stream().map(c -> c.equals("id") ? test.id : c.equals(request.queryColumn) ? test.query
                                : c.equals(request.referenceColumn) ? test.reference : null).toArray(String[]::new));
                        ret.nbRows++;
                    }
                }
                // Called only after the writer is closed, once the rows are in the dataset.
                datasetDeletionService.clearCache_NT(target);
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                return payload("exportAgentReviewTests", "Export tests of agent review " + agentReviewId + " to " + datasetLoc, projectKey, agentReviewId);
            }
        }, 0, new TypeToken<FutureResponse<AgentReviewExportTestsToDatasetResult>>() {});
    }

    private static FuturePayload payload(String action, String displayName, String projectKey, String agentReviewId) {
        FuturePayload payload = FuturePayload.newSimple(action, displayName);
        // The review id serves as both the target's id and its display name.
        payload.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, agentReviewId, agentReviewId, "AGENT_REVIEW"));
        return payload;
    }

    /* Runs */

    public List<AgentReviewRun> listRuns(String projectKey, String agentReviewId) throws SQLException {
        // Returned in creation order; the default run name counts this list.
        return list(RUN, AgentReviewRun.class, projectKey, "review_id", agentReviewId);
    }

    public AgentReviewRun getRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        AgentReviewRun run = get(RUN, projectKey, runId, AgentReviewRun.class);
        // Runs are fetched by project and id only, so a run of another review is reported as not
        // found rather than returned.
        if (!run.agentReviewId.equals(agentReviewId)) throw new NotFoundException("Agent review run does not exist: " + projectKey + "." + runId);
        return run;
    }

    private void saveRun(AgentReviewRun run) throws SQLException {
        // The run's own id fills run_id, so a deleteAll on run_id removes the run row along with
        // its results.
        db.save(RUN, run.id, run.projectKey, run.agentReviewId, run.id, null, JSON.json(run));
    }

    /**
     * Starts a run of the review's tests (null: all), and with wait answers it once it has ended; with
     * failIfRunFails, a run that did not end DONE is then an error.
     */
    public AgentReviewRun performRun_NT(AuthCtx authCtx, String projectKey, String agentReviewId, List<String> testIds, boolean wait,
                                        boolean failIfRunFails, String runName) throws Exception {
        // A fresh run, so there is no rerunOf.
        return startRun_NT(authCtx, projectKey, agentReviewId, testIds, wait, failIfRunFails, runName, null);
    }

    /** Runs the tests of an earlier run again, with the review's current traits. */
    public AgentReviewRun rerun_NT(AuthCtx authCtx, String projectKey, String agentReviewId, boolean wait, boolean failIfRunFails,
                                   String runId, String runName) throws Exception {
        // The earlier run's test ids are reused, so a test deleted since then makes listTests
        // fail. Traits and judge come from the review as it is now.
        AgentReviewRun previous = getRun(projectKey, agentReviewId, runId);
        return startRun_NT(authCtx, projectKey, agentReviewId, previous.testIds, wait, failIfRunFails,
                StringUtils.isNotBlank(runName) ? runName : previous.name + " (rerun)", runId);
    }

    private AgentReviewRun startRun_NT(AuthCtx authCtx, String projectKey, String agentReviewId, List<String> testIds, boolean wait,
                                       boolean failIfRunFails, String runName, String rerunOf) throws Exception {
        AgentReview review;
        // The review is read in a short read transaction that is closed before the long-running
        // part.
        try (Transaction t = transactionService.beginRead()) {
            review = crudService.getMandatory(projectKey, agentReviewId);
        }
        if (review.settings == null || StringUtils.isBlank(review.settings.judgeLLMId)) {
            throw new IllegalArgumentException("Agent review " + agentReviewId + " has no judge LLM (settings.judgeLLMId)");
        }
        // Tests are checked before the run is saved, so a bad id or a review with no tests leaves
        // no run behind.
        List<AgentReviewTest> tests = listTests(projectKey, agentReviewId, testIds);
        if (tests.isEmpty()) throw new IllegalArgumentException("Agent review " + agentReviewId + " has no test to run");
        AgentReviewRun run = new AgentReviewRun();
        run.id = RandomStringUtils.randomAlphanumeric(10);
        run.projectKey = projectKey;
        run.agentReviewId = agentReviewId;
        // The default name counts the stored runs: with two runs saved, the new one is "Run 3".
        run.name = StringUtils.isNotBlank(runName) ? runName : "Run " + (listRuns(projectKey, agentReviewId).size() + 1);
        run.status = AgentReviewRun.Status.RUNNING;
        run.agentId = review.agentId;
        run.judgeLLMId = review.settings.judgeLLMId;
        run.testIds = tests.stream().map(t -> t.id).toList();
        // The run keeps the traits as they are now. The thread works from this run, so later edits
        // to the review do not reach it.
        run.traits = review.traits;
        run.rerunOf = rerunOf;
        run.createdBy = authCtx.getAssociatedDSSUserOrIdentifier();
        run.startedOn = System.currentTimeMillis();
        run.nbTests = tests.size();
        // Saved as RUNNING before the task starts, so the run is listed from the start.
        saveRun(run);

        RunThread thread = new RunThread(authCtx, run, tests);
        // Registered before the future starts, so abortRun can find the thread from the first
        // test. The thread removes itself in its finally block.
        runThreads.put(run.id, thread);
        FutureResponse<AgentReviewRun> fr = futureService.runFuture(thread, 0, new TypeToken<FutureResponse<AgentReviewRun>>() {});
        // Without wait, the answer is the stored run, normally still RUNNING.
        if (!wait) return getRun(projectKey, agentReviewId, run.id);
        futureService.waitForFinalResponse(fr);
        // Re-read from the database, where the thread saved the final status.
        AgentReviewRun ended = getRun(projectKey, agentReviewId, run.id);
        if (failIfRunFails && ended.status != AgentReviewRun.Status.DONE) {
            throw new IllegalStateException("Agent review run " + run.id + " ended " + ended.status + (ended.error == null ? "" : ": " + ended.error));
        }
        return ended;
    }

    /**
     * Runs one run's tests one after another as a future, updating the shared run object and the
     * database as it goes.
     */
    private class RunThread extends SimpleFutureThread<AgentReviewRun> {
        private final AgentReviewRun run;
        private final List<AgentReviewTest> tests;

        RunThread(AuthCtx authCtx, AgentReviewRun run, List<AgentReviewTest> tests) {
            super(authCtx, "agent-review-run-" + run.id);
            this.run = run;
            this.tests = tests;
        }

        /**
         * jobId is the future's id, which abortRun and deleteRun pass to the future service.
         */
        String getJobId() {
            return jobId;
        }

        @Override
        public FuturePayload getPayload() {
            return payload("runAgentReview", "Run " + run.name + " of agent review " + run.agentReviewId, run.projectKey, run.agentReviewId);
        }

        @Override
        protected AgentReviewRun compute() throws Exception {
            // Recorded in the run, so its saved JSON names the task.
            run.futureId = jobId;
            // The agent is reached through the LLM-mesh id agent:<agentId>. The last argument is
            // the number of calls each client will make: one per test for the agent, and tests
            // times traits for the judge. For example, 5 tests and 3 traits give 15.
            try (LLMMeshClient agent = LLMMeshClientFactory.get(authCtx, run.projectKey, LLMStructuredRef.decodeId("agent:" + run.agentId), null, null, tests.size());
                 LLMMeshClient judge = LLMMeshClientFactory.get(authCtx, run.projectKey, LLMStructuredRef.decodeId(run.judgeLLMId), null, null,
                         tests.size() * run.traits.size())) {
                for (AgentReviewTest test : tests) {
                    // Checked before each test. A test already under way runs to the end and is
                    // saved, unless one of its calls throws InterruptedException.
                    if (isInterrupted()) throw new InterruptedException("Agent review run aborted");
                    AgentReviewResult result = runTest(agent, judge, test);
                    // The result is stored before the counts change, so nbDone never counts a
                    // result that is missing.
                    db.save(RESULT, result.id, run.projectKey, run.agentReviewId, run.id, result.id, JSON.json(result));
                    run.nbDone++;
                    if (result.passed) run.nbPassed++;
                    // Saving after every test lets readers follow nbDone and nbPassed while the
                    // run goes on.
                    saveRun(run);
                }
                run.status = AgentReviewRun.Status.DONE;
            } catch (InterruptedException e) {
                // An interruption, from the check above or from an LLM call, ends the run ABORTED
                // with no error text.
                run.status = AgentReviewRun.Status.ABORTED;
            } catch (Exception e) {
                logger.warn("Agent review run " + run.id + " failed", e);
                // Any other failure, including a client that cannot be built, ends the run FAILED
                // and keeps the message that failIfRunFails reports.
                run.status = AgentReviewRun.Status.FAILED;
                run.error = e.getMessage();
            } finally {
                // Runs on every outcome: the end time and final status are saved, then the thread
                // leaves runThreads and no longer counts as live.
                run.endedOn = System.currentTimeMillis();
                saveRun(run);
                runThreads.remove(run.id);
            }
            return run;
        }

        private AgentReviewResult runTest(LLMMeshClient agent, LLMMeshClient judge, AgentReviewTest test) throws InterruptedException {
            AgentReviewResult result = new AgentReviewResult();
            result.id = RandomStringUtils.randomAlphanumeric(12);
            result.projectKey = run.projectKey;
            result.agentReviewId = run.agentReviewId;
            result.runId = run.id;
            result.testId = test.id;
            result.query = test.query;
            result.reference = test.reference;
            // The agent gets the bare query as one user message.
            LLMClient.SimpleCompletionResponseOrError answer = complete(agent, test.query);
            if (answer.ok) {
                result.answer = answer.text;
                // Each trait is judged by its own judge call, in the run's trait order.
                for (AgentReviewTrait trait : run.traits) result.traitResults.add(judge(judge, test, answer.text, trait));
            } else {
                result.error = answer.errorMessage;
            }
            // Passing needs an answer and PASS on every trait, so an ERROR on any trait fails the
            // test. With no traits, every answered test passes.
            result.passed = answer.ok && result.traitResults.stream().allMatch(tr -> tr.outcome == AgentReviewResult.Outcome.PASS);
            result.time = System.currentTimeMillis();
            return result;
        }
    }

    private static LLMClient.SimpleCompletionResponseOrError complete(LLMMeshClient client, String prompt) throws InterruptedException {
        LLMClient.SingleCompletionQuery query = new LLMClient.SingleCompletionQuery();
        // One user message with default completion settings. Callers read the response's ok flag,
        // text and errorMessage to tell an answer from a failed call.
        query.messages.add(new LLMClient.ChatMessage("user", prompt));
        return client.completeQuery(query, new LLMClient.CompletionSettings());
    }

    /** Asks the judge whether the answer satisfies the trait; its first PASS or FAIL is the outcome. */
    private static AgentReviewResult.TraitResult judge(LLMMeshClient judge, AgentReviewTest test, String answer, AgentReviewTrait trait) throws InterruptedException {
        AgentReviewResult.TraitResult ret = new AgentReviewResult.TraitResult();
        ret.traitId = trait.id;
        ret.name = trait.name;
        // The expected-answer line is left out when the reference is blank. For example, query
        // "Capital of France?", answer "Paris" and assertion "is correct" give the Question,
        // Answer and Criterion lines plus the closing request.
        String prompt = "Question: " + test.query + "\nAnswer: " + answer + "\n"
                + (StringUtils.isBlank(test.reference) ? "" : "Expected answer: " + test.reference + "\n")
                + "Criterion: " + trait.assertion + "\nDoes the answer satisfy the criterion? Answer PASS or FAIL.";
        LLMClient.SimpleCompletionResponseOrError verdict = complete(judge, prompt);
        if (!verdict.ok) {
            ret.outcome = AgentReviewResult.Outcome.ERROR;
            ret.judgeAnswer = verdict.errorMessage;
            return ret;
        }
        Matcher m = VERDICT.matcher(verdict.text == null ? "" : verdict.text);
        // "This is a FAIL, not a PASS" yields FAIL, the first match. With no match, or null text,
        // the outcome is ERROR, but the text is still kept.
        ret.outcome = m.find() ? AgentReviewResult.Outcome.valueOf(m.group(1)) : AgentReviewResult.Outcome.ERROR;
        ret.judgeAnswer = verdict.text;
        return ret;
    }

    /** Stops the run if it is in progress and answers it once stopped. */
    public AgentReviewRun abortRun(AuthCtx authCtx, String projectKey, String agentReviewId, String runId) throws Exception {
        AgentReviewRun run = getRun(projectKey, agentReviewId, runId);
        // A thread in this process means the run is live. Aborting it then waits until its finally
        // block has saved the final status.
        RunThread thread = runThreads.get(runId);
        if (thread != null) {
            futureService.abort(thread.getJobId());
            // join waits for the thread to end, so the re-read below sees the status the thread
            // saved.
            thread.join();
        } else if (run.status == AgentReviewRun.Status.RUNNING) {
            // Its task is gone (the backend restarted while it ran).
            run.status = AgentReviewRun.Status.ABORTED;
            run.endedOn = System.currentTimeMillis();
            saveRun(run);
        }
        // Re-read so the answer shows what the thread or the branch above saved.
        return getRun(projectKey, agentReviewId, runId);
    }

    public AgentReviewRun renameRun(String projectKey, String agentReviewId, String runId, String newName) throws SQLException {
        if (StringUtils.isBlank(newName)) throw new IllegalArgumentException("A run needs a name");
        AgentReviewRun run = getRun(projectKey, agentReviewId, runId);
        run.name = newName;
        saveRun(run);
        return run;
    }

    /** Removes the run, stopped first if in progress, with its results and their human reviews and trait overrides. */
    public void deleteRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        // Checks that the run belongs to the review before anything is stopped or removed.
        getRun(projectKey, agentReviewId, runId);
        RunThread thread = runThreads.get(runId);
        // A live run is stopped and awaited first, so its thread cannot save the run or a result
        // after the rows are deleted.
        if (thread != null) {
            futureService.abort(thread.getJobId());
            try {
                thread.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the unchecked exception is thrown, since
                // the method does not declare InterruptedException.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while stopping run " + runId, e);
            }
        }
        // Removes the run row and every result, human review and trait override with this run id.
        // Tests carry no run id and stay.
        db.deleteAll(projectKey, "run_id", runId);
    }

    public List<AgentReviewTrait> listTraitsForRun(String projectKey, String agentReviewId, String runId) throws SQLException {
        // The traits copied into the run when it started, not the review's current ones.
        return getRun(projectKey, agentReviewId, runId).traits;
    }

    /* Results */

    public Stream<AgentReviewResult> streamResults(String projectKey, String agentReviewId, String runId) throws SQLException {
        // Filters on both review and run, so a run id of another review yields nothing. The stream
        // holds a connection until it is closed.
        return db.stream(RESULT, projectKey, "review_id", agentReviewId, "run_id", runId).map(json -> JSON.parse(json, AgentReviewResult.class));
    }

    public AgentReviewResult getResult(String projectKey, String resultId) throws SQLException {
        return get(RESULT, projectKey, resultId, AgentReviewResult.class);
    }

    /* Human reviews */

    public List<AgentReviewHumanReview> listHumanReviews(String projectKey, String resultId) throws SQLException {
        return list(HUMAN_REVIEW, AgentReviewHumanReview.class, projectKey, "result_id", resultId);
    }

    public AgentReviewHumanReview getHumanReview(String projectKey, String humanReviewId) throws SQLException {
        return get(HUMAN_REVIEW, projectKey, humanReviewId, AgentReviewHumanReview.class);
    }

    /** A human review of an existing result; with touch, made by the caller now. */
    public AgentReviewHumanReview createHumanReview(AuthCtx authCtx, AgentReviewHumanReview hr, boolean touch) throws SQLException {
        // The result must exist. Its review and run ids are copied so that deleting the review or
        // the run also reaches this row.
        AgentReviewResult result = getResult(hr.projectKey, hr.resultId);
        hr.id = RandomStringUtils.randomAlphanumeric(10);
        hr.agentReviewId = result.agentReviewId;
        hr.runId = result.runId;
        // Without touch, author and times are stored as the caller sent them.
        if (touch) {
            hr.author = authCtx.getAssociatedDSSUserOrIdentifier();
            hr.createdOn = hr.lastModifiedOn = System.currentTimeMillis();
        }
        db.save(HUMAN_REVIEW, hr.id, hr.projectKey, hr.agentReviewId, hr.runId, hr.resultId, JSON.json(hr));
        return hr;
    }

    /** Replaces the rating and comment; with touch, marked as changed now. */
    public AgentReviewHumanReview updateHumanReview(AuthCtx authCtx, AgentReviewHumanReview hr, boolean touch) throws SQLException {
        // Only rating and comment change; the ids, author and creation time stay as stored.
        AgentReviewHumanReview existing = getHumanReview(hr.projectKey, hr.id);
        existing.rating = hr.rating;
        existing.comment = hr.comment;
        if (touch) existing.lastModifiedOn = System.currentTimeMillis();
        db.save(HUMAN_REVIEW, existing.id, existing.projectKey, existing.agentReviewId, existing.runId, existing.resultId, JSON.json(existing));
        return existing;
    }

    public void deleteHumanReview(AuthCtx authCtx, String projectKey, String humanReviewId) throws SQLException {
        if (!db.delete(HUMAN_REVIEW, projectKey, humanReviewId)) {
            throw new NotFoundException("Agent review human review does not exist: " + projectKey + "." + humanReviewId);
        }
    }

    /* Trait overrides */

    public List<AgentReviewTraitOverride> listTraitOverrides(String projectKey, String resultId) throws SQLException {
        return list(TRAIT_OVERRIDE, AgentReviewTraitOverride.class, projectKey, "result_id", resultId);
    }

    public AgentReviewTraitOverride getTraitOverride(String projectKey, String traitOverrideId) throws SQLException {
        return get(TRAIT_OVERRIDE, projectKey, traitOverrideId, AgentReviewTraitOverride.class);
    }

    /** A verdict on a trait of an existing result; with touch, made by the caller now. */
    public AgentReviewTraitOverride createTraitOverride(AuthCtx authCtx, AgentReviewTraitOverride to, boolean touch) throws SQLException {
        // The result must exist before the fields are checked. Its review and run ids are copied,
        // as for human reviews.
        AgentReviewResult result = getResult(to.projectKey, to.resultId);
        if (StringUtils.isBlank(to.traitId) || to.outcome == null) throw new IllegalArgumentException("A trait override needs a traitId and an outcome");
        to.id = RandomStringUtils.randomAlphanumeric(10);
        to.agentReviewId = result.agentReviewId;
        to.runId = result.runId;
        if (touch) {
            to.author = authCtx.getAssociatedDSSUserOrIdentifier();
            to.createdOn = to.lastModifiedOn = System.currentTimeMillis();
        }
        db.save(TRAIT_OVERRIDE, to.id, to.projectKey, to.agentReviewId, to.runId, to.resultId, JSON.json(to));
        return to;
    }

    /** Replaces the outcome and comment; with touch, marked as changed now. */
    public AgentReviewTraitOverride updateTraitOverride(AuthCtx authCtx, AgentReviewTraitOverride to, boolean touch) throws SQLException {
        AgentReviewTraitOverride existing = getTraitOverride(to.projectKey, to.id);
        // Only outcome and comment change, and a null outcome is rejected here just as on
        // creation.
        if (to.outcome == null) throw new IllegalArgumentException("A trait override needs an outcome");
        existing.outcome = to.outcome;
        existing.comment = to.comment;
        if (touch) existing.lastModifiedOn = System.currentTimeMillis();
        db.save(TRAIT_OVERRIDE, existing.id, existing.projectKey, existing.agentReviewId, existing.runId, existing.resultId, JSON.json(existing));
        return existing;
    }

    public void deleteTraitOverride(AuthCtx authCtx, String projectKey, String traitOverrideId) throws SQLException {
        if (!db.delete(TRAIT_OVERRIDE, projectKey, traitOverrideId)) {
            throw new NotFoundException("Agent review trait override does not exist: " + projectKey + "." + traitOverrideId);
        }
    }
}
