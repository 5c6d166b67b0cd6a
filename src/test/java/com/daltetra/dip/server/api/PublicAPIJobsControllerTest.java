/*
 * Runs build jobs through the public jobs API over a small flow in project JOBS: a filesystem
 * source, PostgreSQL datasets and filesystem outputs, linked by recipes saved directly through
 * RecipesDAO. start() sets up the connections, the PostgreSQL table, the source CSV and every
 * recipe before any test runs. Each test starts a job with startJob, polls it with waitFor until
 * it settles, then checks per-activity states, logs, the written rows or the data quality status.
 * Each activity id is its recipe name plus "_NP". A reader key may list jobs but not start or
 * abort them, and an outsider key is refused everywhere.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIJobsControllerTest {
    static final String J = "/publicapi/projects/JOBS/jobs/";
    /**
     * Three-column schema shared by most datasets; "out" is created with an empty column list
     * instead.
     */
    static final String SCHEMA = "{\"columns\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"city\",\"type\":\"string\"}]}";
    static String readerKey;
    static String outsiderKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        // A fresh temporary directory becomes the root of the Filesystem connection, so dataset
        // paths such as /src lie under it.
        File root = Files.createTempDirectory("jobs-files").toFile();
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"jobs-files\",\"type\":\"Filesystem\",\"params\":{\"root\":\"" + root + "\"}}"));
        BackendHarness.createPostgreSQLConnection("jobs-pg");
        try (Connection c = BackendHarness.pg();
             Statement st = c.createStatement()) {
            // Drops tables left by an earlier run so the CREATE TABLE below succeeds and jobs_out
            // and jobs_slow start absent.
            st.execute("DROP TABLE IF EXISTS jobs_mid, jobs_out, jobs_slow");
            // mid starts with one row; the sync build later fills it from the three-row CSV.
            st.execute("CREATE TABLE jobs_mid AS SELECT 1 AS id, 'Ann' AS name, 'Paris' AS city");
        }
        readerKey = BackendHarness.createUserWithKey("jobs-reader");
        outsiderKey = BackendHarness.createUserWithKey("jobs-outsider");
        SerializedProject p = new SerializedProject();
        p.projectKey = "JOBS";
        p.name = "JOBS";
        p.permissions.add(BackendHarness.item("jobs-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);

        dataset("src", "Filesystem", "\"connection\":\"jobs-files\",\"path\":\"/src\"", SCHEMA);
        // Three rows, two of them in Paris (ids 1 and 3), which the SQL recipe filters on.
        Files.writeString(new File(root, "src/part-1.csv").toPath(), "id,name,city\n1,Ann,Paris\n2,Bob,Lyon\n3,Cy,Paris\n");
        // Appended after the schema, this text turns dataQualityRules into a top-level member of
        // the dataset body: an auto-run check allowing at most 2 records, which the 3 synced rows
        // break.
        dataset("mid", "PostgreSQL", "\"connection\":\"jobs-pg\",\"table\":\"jobs_mid\"", SCHEMA
                + ",\"dataQualityRules\":{\"checks\":[{\"id\":\"n\",\"type\":\"RecordCountInRangeRule\",\"autoRun\":true,\"params\":{\"maximum\":2}}]}");
        dataset("out", "PostgreSQL", "\"connection\":\"jobs-pg\",\"table\":\"jobs_out\"", "{\"columns\":[]}");
        dataset("slow", "PostgreSQL", "\"connection\":\"jobs-pg\",\"table\":\"jobs_slow\"", SCHEMA);
        for (String name : new String[] {"pyout", "after", "slowcopy"}) dataset(name, "Filesystem", "\"connection\":\"jobs-files\",\"path\":\"/" + name + "\"", SCHEMA);
        // The chains are src to mid to out, src to pyout to after, and mid to slow to slowcopy.
        recipe("r_sync", "sync", "src", "mid", null);
        recipe("r_sql", "sql_query", "mid", "out", "SELECT id, upper(name) AS name FROM jobs_mid WHERE city = 'Paris' ORDER BY id");
        recipe("r_py", "python", "src", "pyout", "print(1)");
        recipe("r_after", "sync", "pyout", "after", null);
        // pg_sleep(30) in the FROM clause keeps this activity running about 30 seconds, long
        // enough for the abort test to catch it.
        recipe("r_slow", "sql_query", "mid", "slow", "SELECT m.id, m.name, m.city FROM jobs_mid m, pg_sleep(30)");
        recipe("r_slowcopy", "sync", "slow", "slowcopy", null);
    }

    /**
     * params is spliced raw inside the params object and schema raw after "schema":, so either may
     * carry extra JSON members, as mid's call does.
     */
    static void dataset(String name, String type, String params, String schema) throws Exception {
        ok(call("POST", "/publicapi/projects/JOBS/datasets/", adminKey(), "{\"projectKey\":\"JOBS\",\"name\":\"" + name + "\",\"type\":\"" + type
                + "\",\"params\":{" + params + "},\"schema\":" + schema + "}"));
    }

    /**
     * Builds a recipe with one main input and one main output ref and saves it with its payload
     * (the SQL or code, or null for sync) in a write transaction under DSSAuthCtx.newNone().
     */
    static void recipe(String name, String type, String in, String out, String payload) {
        SerializedRecipe r = JSON.parse("{\"type\":\"" + type + "\",\"inputs\":{\"main\":{\"items\":[{\"ref\":\"" + in + "\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\""
                + out + "\"}]}}}", SerializedRecipe.class);
        r.projectKey = "JOBS";
        r.name = name;
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            SpringUtils.getBean(RecipesDAO.class).save(r, payload);
            t.commit("Test recipe " + name);
        }
    }

    /**
     * Asserts 200 and returns the response unchanged, so callers choose json() or body().
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    static String startJob(String body) throws Exception {
        return ok(call("POST", J, adminKey(), body)).json().get("id").getAsString();
    }

    /** Polls the job's status until the activity (or, when null, the job) has left NOT_STARTED and RUNNING, or is in the given state. */
    static JsonObject waitFor(String jobId, String activity, String state) throws Exception {
        // Up to 600 polls 100 ms apart, about a minute, before giving up with an AssertionError.
        for (int i = 0; i < 600; i++) {
            JsonObject s = ok(call("GET", J + jobId + "/", adminKey(), null)).json();
            // When an activity is named, activity() throws if the status does not list it yet.
            String current = activity == null ? s.get("state").getAsString() : activity(s, activity).get("state").getAsString();
            // A null state means any state other than NOT_STARTED or RUNNING; for example
            // waitFor(id, "r_slow_NP", "RUNNING") returns on the first poll where that activity is
            // RUNNING.
            if (state == null ? !current.equals("NOT_STARTED") && !current.equals("RUNNING") : current.equals(state)) return s;
            Thread.sleep(100);
        }
        throw new AssertionError("Job " + jobId + " did not reach " + state);
    }

    /**
     * Linear search over the activities; throws instead of returning null.
     */
    static JsonObject activity(JsonObject status, String id) {
        for (JsonElement a : status.getAsJsonArray("activities")) {
            if (a.getAsJsonObject().get("activityId").getAsString().equals(id)) return a.getAsJsonObject();
        }
        throw new AssertionError("No activity " + id + " in " + status);
    }

    /**
     * Entries keep the order of the status array, so comparing with List.of also checks activity
     * order.
     */
    static List<String> states(JsonObject status) {
        List<String> ret = new ArrayList<>();
        for (JsonElement a : status.getAsJsonArray("activities")) {
            ret.add(a.getAsJsonObject().get("activityId").getAsString() + ":" + a.getAsJsonObject().get("state").getAsString());
        }
        return ret;
    }

    @Test
    void buildsChainInDependencyOrderWithStatusLogsAndList() throws Exception {
        // A recursive forced build of out also rebuilds its upstream recipe, so r_sync runs before
        // r_sql.
        String id = startJob("{\"outputs\":[{\"id\":\"out\"}],\"type\":\"RECURSIVE_FORCED_BUILD\"}");
        JsonObject s = waitFor(id, null, null);
        assertEquals("DONE", s.get("state").getAsString(), s.toString());
        assertEquals(List.of("r_sync_NP:DONE", "r_sql_NP:DONE"), states(s));
        assertEquals("[\"r_sync_NP\"]", activity(s, "r_sql_NP").get("dependsOn").toString());
        // r_sync ended no later than r_sql started, showing the dependent waited.
        assertTrue(activity(s, "r_sync_NP").get("endTime").getAsLong() <= activity(s, "r_sql_NP").get("startTime").getAsLong());
        assertTrue(s.has("initiatorDisplayName"));

        JsonArray rows = JsonParser.parseString(ok(call("GET", "/publicapi/projects/JOBS/datasets/out/data", adminKey(), null)).body()).getAsJsonArray();
        // Rows come back as strings; the query keeps Paris rows 1 and 3 and upper-cases the names.
        assertEquals("[[\"1\",\"ANN\"],[\"3\",\"CY\"]]", rows.toString());
        assertEquals("\"ERROR\"", ok(call("GET", "/publicapi/projects/JOBS/datasets/mid/data-quality/status", adminKey(), null)).body(), "3 rows, at most 2");

        String log = ok(call("GET", J + id + "/log", adminKey(), null)).body();
        assertTrue(log.indexOf("Activity r_sync_NP done") < log.indexOf("Activity r_sql_NP started") && log.contains("Job " + id + " DONE"), log);
        // Two rows written: the Paris rows out of the three.
        assertTrue(ok(call("GET", J + id + "/log?activity=r_sql_NP", adminKey(), null)).body().contains("Wrote 2 rows into table jobs_out"));

        // READ_CONF is enough to list jobs; limit=1 returns the latest job, the one this test just
        // ran.
        JsonArray last = JsonParser.parseString(ok(call("GET", J + "?limit=1", readerKey, null)).body()).getAsJsonArray();
        assertEquals(1, last.size());
        assertEquals(id, last.get(0).getAsJsonObject().getAsJsonObject("def").get("id").getAsString());
    }

    @Test
    void failingActivityStopsItsDependentsAndDefaultBuildsOnlyNamedRecipes() throws Exception {
        // The python recipe fails for lack of an engine, so r_after is skipped rather than run and
        // the job ends FAILED.
        JsonObject s = waitFor(startJob("{\"outputs\":[{\"id\":\"after\"}],\"type\":\"RECURSIVE_FORCED_BUILD\"}"), null, null);
        assertEquals("FAILED", s.get("state").getAsString());
        assertEquals(List.of("r_py_NP:FAILED", "r_after_NP:SKIPPED"), states(s));
        assertEquals("Recipe type 'python' cannot run here: no engine for it", activity(s, "r_py_NP").get("failureMessage").getAsString());

        // Without a type, the job is non-recursive: only r_sql, which writes out, runs and r_sync
        // does not.
        s = waitFor(startJob("{\"outputs\":[{\"id\":\"out\"}]}"), null, null);
        assertEquals("NON_RECURSIVE_FORCED_BUILD", s.getAsJsonObject("def").get("type").getAsString());
        assertEquals(List.of("r_sql_NP:DONE"), states(s));
    }

    @Test
    void abortInterruptsRunningActivityAndSkipsTheRest() throws Exception {
        long start = System.currentTimeMillis();
        // stopAtComputableRefs stops recursion at mid, so r_sync is not included and only r_slow
        // and r_slowcopy are planned.
        String id = startJob("{\"outputs\":[{\"id\":\"slowcopy\"}],\"type\":\"RECURSIVE_FORCED_BUILD\",\"stopAtComputableRefs\":[\"mid\"]}");
        waitFor(id, "r_slow_NP", "RUNNING");
        Thread.sleep(500);
        assertEquals(403, call("POST", J + id + "/abort", readerKey, null).status());
        // The reader gets 403 first; the admin's abort answers with a message, and the wait below
        // sees the job settle.
        assertEquals("abort requested", ok(call("POST", J + id + "/abort", adminKey(), null)).json().get("msg").getAsString());
        JsonObject s = waitFor(id, null, null);
        assertEquals("ABORTED", s.get("state").getAsString());
        assertEquals(List.of("r_slow_NP:ABORTED", "r_slowcopy_NP:SKIPPED"), states(s));
        // Finishing well under the 30-second sleep shows the abort interrupted the running query
        // instead of waiting for it.
        assertTrue(System.currentTimeMillis() - start < 25000);
    }

    @Test
    void smartBuildRunsAgainWhatReadsChangedSourceFiles() throws Exception {
        dataset("uploads", "UploadedFiles", "", SCHEMA);
        for (String name : new String[] {"uploads_mid", "uploads_out"}) dataset(name, "Filesystem", "\"connection\":\"jobs-files\",\"path\":\"/" + name + "\"", SCHEMA);
        recipe("r_up1", "sync", "uploads", "uploads_mid", null);
        recipe("r_up2", "sync", "uploads_mid", "uploads_out", null);
        String build = "{\"outputs\":[{\"id\":\"uploads_out\"}],\"type\":\"RECURSIVE_BUILD\"}";
        // Each pass uploads one more file and runs a recursive build, and both passes must run
        // both recipes because the source changed each time.
        for (String file : new String[] {"1,Ann,Paris", "2,Bob,Lyon"}) {
            Thread.sleep(50);
            // The uploaded file is named after the row's first character: 1.csv, then 2.csv.
            ok(BackendHarness.callMultipart("/publicapi/projects/JOBS/datasets/uploads/uploaded/files", adminKey(), file.charAt(0) + ".csv", ("id,name,city\n" + file + "\n").getBytes()));
            assertEquals(List.of("r_up1_NP:DONE", "r_up2_NP:DONE"), states(waitFor(startJob(build), null, null)));
        }
        // After the second build the final output holds the rows of both uploaded files.
        assertEquals("[[\"1\",\"Ann\",\"Paris\"],[\"2\",\"Bob\",\"Lyon\"]]", ok(call("GET", "/publicapi/projects/JOBS/datasets/uploads_out/data", adminKey(), null)).body());
    }

    @Test
    void unknownJobAndCallersWithoutRights() throws Exception {
        // An unknown job id gives 404 for status, abort and log, as does starting a build of an
        // unknown output.
        assertEquals(404, call("GET", J + "Build_nope/", adminKey(), null).status());
        assertEquals(404, call("POST", J + "Build_nope/abort", adminKey(), null).status());
        assertEquals(404, call("GET", J + "Build_nope/log", adminKey(), null).status());
        assertEquals(404, call("POST", J, adminKey(), "{\"outputs\":[{\"id\":\"nope\"}]}").status());
        // The reader may list but not start jobs; the outsider, with no project rights, may not
        // even list or read a status.
        assertEquals(403, call("POST", J, readerKey, "{\"outputs\":[{\"id\":\"out\"}]}").status());
        assertEquals(403, call("GET", J, outsiderKey, null).status());
        assertEquals(403, call("GET", J + "Build_nope/", outsiderKey, null).status());
    }
}
