/*
 * Tests scenario routes: creation and editing, runs and their step results, logs and reports,
 * aborting, run-as users, pytest reports and mail steps. Setup builds the SCEN project with a
 * filesystem source of three CSV rows, a PostgreSQL output table, a sync recipe between them, a
 * reader and a runner. Runs start through run(), which calls the trigger service directly as the
 * admin. waitRun then polls the run through the public route until it ends, and stepRuns and
 * outcome read that run's per-step results.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIScenariosControllerTest {
    static final String S = "/publicapi/projects/SCEN/scenarios/";
    static String readerKey;
    static String runnerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        // The filesystem connection's root is a fresh temporary directory, so the source starts
        // with no files.
        File root = Files.createTempDirectory("scen-files").toFile();
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"scen-files\",\"type\":\"Filesystem\",\"params\":{\"root\":\"" + root + "\"}}"));
        BackendHarness.createPostgreSQLConnection("scen-pg");
        try (Connection c = BackendHarness.pg(); Statement st = c.createStatement()) {
            // Drops tables left by earlier runs and creates scen_audit, which MAIN's SQL step
            // fills.
            st.execute("DROP TABLE IF EXISTS scen_out, scen_audit");
            st.execute("CREATE TABLE scen_audit (n INT, tag TEXT)");
        }
        readerKey = BackendHarness.createUserWithKey("scen-reader");
        runnerKey = BackendHarness.createUserWithKey("scen-runner");
        SerializedProject p = new SerializedProject();
        p.projectKey = "SCEN";
        p.name = "SCEN";
        p.permissions.add(BackendHarness.item("scen-reader", ProjectLevelPrivilegeType.READ_CONF));
        // The runner gets RUN_SCENARIOS on top of READ_CONF, which the abort and run-as tests rely
        // on; the reader keeps READ_CONF only.
        SerializedProject.PermissionItem runner = BackendHarness.item("scen-runner", ProjectLevelPrivilegeType.READ_CONF);
        runner.privileges.add(ProjectLevelPrivilegeType.RUN_SCENARIOS);
        p.permissions.add(runner);
        BackendHarness.createProject(p);
        String schema = "{\"columns\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"}]}";
        ok(call("POST", "/publicapi/projects/SCEN/datasets/", adminKey(), "{\"projectKey\":\"SCEN\",\"name\":\"src\",\"type\":\"Filesystem\",\"params\":"
                + "{\"connection\":\"scen-files\",\"path\":\"/src\"},\"schema\":" + schema + "}"));
        // Files.writeString creates no parent directories, so the src folder must already exist
        // under the root when this line runs.
        Files.writeString(new File(root, "src/part-1.csv").toPath(), "id,name\n1,Ann\n2,Bob\n3,Cy\n");
        // The output dataset writes to scen_out and starts with an empty schema.
        ok(call("POST", "/publicapi/projects/SCEN/datasets/", adminKey(), "{\"projectKey\":\"SCEN\",\"name\":\"out\",\"type\":\"PostgreSQL\",\"params\":"
                + "{\"connection\":\"scen-pg\",\"table\":\"scen_out\"},\"schema\":{\"columns\":[]}}"));
        SerializedRecipe r = JSON.parse("{\"type\":\"sync\",\"inputs\":{\"main\":{\"items\":[{\"ref\":\"src\"}]}},\"outputs\":{\"main\":{\"items\":[{\"ref\":\"out\"}]}}}",
                SerializedRecipe.class);
        r.projectKey = "SCEN";
        r.name = "r_sync";
        // The sync recipe r_sync is saved through the DAO inside a write transaction opened with
        // DSSAuthCtx.newNone(). This lets a build of out read from src.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            SpringUtils.getBean(RecipesDAO.class).save(r, null);
            t.commit("Test recipe");
        }
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /**
     * more is raw JSON spliced in after the name and must start with a comma, for example a
     * runAsUser or markedAsTest field; pass an empty string for none.
     */
    static void create(String id, String steps, String more) throws Exception {
        ok(call("POST", S, adminKey(), "{\"id\":\"" + id + "\",\"name\":\"" + id + "\"" + more + ",\"params\":{\"steps\":" + steps + "}}"));
    }

    /** Starts a run as the controller does once the licence check has passed, as the admin. */
    static TriggerFire run(String id, String params) throws Exception {
        Scenario s;
        DSSAuthCtx admin;
        // The scenario and the admin user are looked up inside a read transaction that closes
        // before the run starts.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            s = SpringUtils.getBean(ScenariosService.class).getMandatoryUnsafe("SCEN", id);
            admin = DSSAuthCtx.forUserLogin(SpringUtils.getBean(UsersDAO.class).getOrNull("admin"));
        }
        // params must parse as a JSON object. It is passed as the run parameters, so a value such
        // as tag fills ${tag} in step settings.
        return SpringUtils.getBean(ScenariosTriggerService.class).manualRun(admin, s, "API run", JsonParser.parseString(params).getAsJsonObject());
    }

    /** Polls the run that the fire started until it ends. */
    static JsonObject waitRun(TriggerFire fire) throws Exception {
        // Up to 600 polls 100 ms apart, about a minute in all; an end of 0 means the run is still
        // going. Polling as the reader shows READ_CONF is enough for this route.
        for (int i = 0; i < 600; i++) {
            JsonObject r = ok(call("GET", S + fire.scenarioId + "/get-run-for-trigger?triggerId=manual&triggerRunId=" + fire.runId, readerKey, null)).json();
            if (r.get("end").getAsLong() != 0) return r;
            Thread.sleep(100);
        }
        throw new AssertionError("Run " + fire.runId + " did not end");
    }

    static JsonArray stepRuns(String id, String runId) throws Exception {
        return ok(call("GET", S + id + "/" + runId + "/", readerKey, null)).json().getAsJsonArray("stepRuns");
    }

    /**
     * Reads result.outcome of the step run at index i.
     */
    static String outcome(JsonArray stepRuns, int i) {
        return stepRuns.get(i).getAsJsonObject().getAsJsonObject("result").get("outcome").getAsString();
    }

    @Test
    void crudLightAndPayload() throws Exception {
        JsonObject created = ok(call("POST", S, adminKey(), "{\"name\":\"My scen\",\"params\":{\"steps\":[]}}")).json();
        // The id is derived from the name: My scen becomes MYSCEN. A scenario without triggers is
        // summarised as Manual only.
        assertEquals("MYSCEN", created.get("id").getAsString());
        assertEquals("Manual only", created.get("triggerDigest").getAsString());
        // A duplicate id and a different projectKey both answer 400; the reader may not create
        // scenarios.
        assertEquals(400, call("POST", S, adminKey(), "{\"id\":\"MYSCEN\",\"name\":\"again\",\"params\":{}}").status());
        assertEquals(400, call("POST", S, adminKey(), "{\"name\":\"x\",\"projectKey\":\"OTHER\",\"params\":{}}").status());
        assertEquals(403, call("POST", S, readerKey, "{\"name\":\"x\",\"params\":{}}").status());
        assertTrue(ok(call("GET", S, readerKey, null)).body().contains("\"MYSCEN\""));

        ok(call("PUT", S + "MYSCEN", adminKey(), "{\"name\":\"My scen\",\"params\":{\"steps\":[{\"type\":\"exec_sql\"}]}}"));
        // The light update keeps the existing name but applies description and tags, as the full
        // read below shows.
        ok(call("PUT", S + "MYSCEN/light", adminKey(), "{\"name\":\"ignored\",\"description\":\"d1\",\"tags\":[\"t\"]}"));
        JsonObject full = ok(call("GET", S + "MYSCEN", readerKey, null)).json();
        assertEquals("My scen", full.get("name").getAsString());
        assertEquals("d1", full.get("description").getAsString());
        assertEquals("exec_sql", full.getAsJsonObject("params").getAsJsonArray("steps").get(0).getAsJsonObject().get("type").getAsString());
        // Changing the id through PUT answers 400. The light view omits params and reports running
        // false.
        assertEquals(400, call("PUT", S + "MYSCEN", adminKey(), "{\"id\":\"OTHER\",\"name\":\"n\",\"params\":{}}").status());
        JsonObject light = ok(call("GET", S + "MYSCEN/light", readerKey, null)).json();
        assertFalse(light.has("params"));
        assertFalse(light.get("running").getAsBoolean());

        ok(call("PUT", S + "MYSCEN/payload", adminKey(), "{\"script\":\"print(1)\"}"));
        assertEquals("print(1)", ok(call("GET", S + "MYSCEN/payload", readerKey, null)).json().get("script").getAsString());
        // An empty script is refused with 400.
        assertEquals(400, call("PUT", S + "MYSCEN/payload", adminKey(), "{\"script\":\"\"}").status());

        ok(call("DELETE", S + "MYSCEN", adminKey(), null));
        assertEquals(404, call("GET", S + "MYSCEN", adminKey(), null).status());
        // After deletion, both the scenario and its payload answer 404.
        assertEquals(404, call("GET", S + "MYSCEN/payload", adminKey(), null).status());
    }

    @Test
    void runsBuildSqlVariablesAndChildScenarioStepsThenHistoryLogsAndReports() throws Exception {
        create("CHILD", "[{\"id\":\"v\",\"type\":\"set_project_vars\",\"params\":{\"variables\":{\"fromChild\":\"yes\"}}}]", "");
        // Four steps: build out; insert the row count of scen_out and the tag into scen_audit; set
        // a project variable from the tag; run CHILD, which sets its own variable. markedAsTest
        // puts MAIN into the test reports checked at the end.
        create("MAIN", "[{\"id\":\"build\",\"type\":\"build_flowitem\",\"params\":{\"builds\":[{\"itemId\":\"out\"}]}},"
                + "{\"id\":\"sql\",\"type\":\"exec_sql\",\"params\":{\"connection\":\"scen-pg\",\"sql\":\"INSERT INTO scen_audit SELECT count(*), '${tag}' FROM scen_out\"}},"
                + "{\"id\":\"vars\",\"type\":\"set_project_vars\",\"params\":{\"variables\":{\"lastTag\":\"${tag}\"}}},"
                + "{\"id\":\"child\",\"type\":\"run_scenario\",\"params\":{\"scenarioId\":\"CHILD\"}}]", ",\"markedAsTest\":true");
        TriggerFire fire = run("MAIN", "{\"tag\":\"t1\"}");
        JsonObject r = waitRun(fire);
        String runId = r.get("runId").getAsString();
        assertEquals("SUCCESS", r.get("outcome").getAsString(), r.toString());
        assertEquals("admin", r.get("runAs").getAsString());

        JsonArray steps = stepRuns("MAIN", runId);
        assertEquals(4, steps.size());
        for (int i = 0; i < 4; i++) assertEquals("SUCCESS", outcome(steps, i));
        // The build step's details name the job it ran, whose id begins with Build_out.
        assertTrue(steps.get(0).getAsJsonObject().getAsJsonObject("result").getAsJsonObject("details").get("jobId").getAsString().startsWith("Build_out"));
        try (Connection c = BackendHarness.pg(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT n, tag FROM scen_audit")) {
            assertTrue(rs.next());
            // The source holds three CSV rows, so the sync fills scen_out with 3 rows and the
            // insert records 3 with tag t1.
            assertEquals("3 t1", rs.getInt(1) + " " + rs.getString(2));
        }
        JsonObject vars = ok(call("GET", "/publicapi/projects/SCEN/variables", adminKey(), null)).json().getAsJsonObject("standard");
        assertEquals("t1", vars.get("lastTag").getAsString());
        // lastTag comes from MAIN's own step and fromChild from CHILD, which shows the child
        // scenario ran.
        assertEquals("yes", vars.get("fromChild").getAsString());

        // Both date routes are queried for today only, from and to the same ISO date.
        String today = LocalDate.now().toString();
        assertEquals(runId, JsonParser.parseString(ok(call("GET", S + "MAIN/get-last-runs?limit=1", readerKey, null)).body()).getAsJsonArray()
                .get(0).getAsJsonObject().get("runId").getAsString());
        assertEquals(1, JsonParser.parseString(ok(call("GET", S + "MAIN/get-runs-by-date?fromDate=" + today + "&toDate=" + today, readerKey, null)).body())
                .getAsJsonArray().size());
        JsonObject outcomes = ok(call("GET", S + "get-outcomes?fromDate=" + today + "&toDate=" + today, readerKey, null)).json();
        assertTrue(outcomes.toString().contains("\"MAIN\"") && outcomes.toString().contains("\"SUCCESS\""), outcomes.toString());
        assertEquals("API run", ok(call("GET", S + "trigger/MAIN/manual?triggerRunId=" + fire.runId, readerKey, null)).json().get("triggerName").getAsString());

        String log = ok(call("GET", S + "MAIN/" + runId + "/log", readerKey, null)).body();
        // The full log shows the build step before the SQL step and contains the run's SUCCESS
        // line. With stepId it narrows to the SQL step and shows the substituted tag; an unknown
        // step answers 404.
        assertTrue(log.indexOf("[build] Job Build_out") < log.indexOf("[sql] Running on connection scen-pg") && log.contains("Run " + runId + " SUCCESS"), log);
        assertTrue(ok(call("GET", S + "MAIN/" + runId + "/log?stepId=sql", readerKey, null)).body().contains("'t1' FROM scen_out"));
        assertEquals(404, call("GET", S + "MAIN/" + runId + "/log?stepId=nope", readerKey, null).status());

        String xml = ok(call("GET", S + "MAIN/" + runId + "/scenario-run-report", readerKey, null)).body();
        // The run report counts four tests with no failures and names the sql step. The sql step
        // has no report of its own, so that route answers 404, as does an unknown run id.
        assertTrue(xml.contains("tests=\"4\" failures=\"0\"") && xml.contains("name=\"sql\""), xml);
        assertEquals(404, call("GET", S + "MAIN/" + runId + "/step-run-report?stepId=sql", readerKey, null).status());
        assertEquals(404, call("GET", S + "MAIN/nope/scenario-run-report", readerKey, null).status());
        // MAIN is marked as a test and succeeded, so the testing status is PASSED. Passing a
        // bundleId answers 400.
        assertEquals("PASSED", ok(call("GET", S + "testing-status", readerKey, null)).json().get("status").getAsString());
        assertTrue(ok(call("GET", S + "last-test-scenario-runs-report", readerKey, null)).body().contains("name=\"SCEN.MAIN\""));
        assertTrue(ok(call("GET", S + "last-test-scenario-runs-html-report", readerKey, null)).body().contains("MAIN (MAIN): <span class=\"SUCCESS\">"));
        assertEquals(400, call("GET", S + "testing-status?bundleId=b1", readerKey, null).status());
    }

    @Test
    void failingStepStopsTheRunUnlessItsFailureIsIgnored() throws Exception {
        // The first step's type is unknown but it ignores its failure. The second fails on a
        // missing table and stops the run, so the third never runs.
        create("FAILS", "[{\"id\":\"unknown\",\"type\":\"nope_type\",\"ignoreFailure\":true},"
                + "{\"id\":\"bad\",\"type\":\"exec_sql\",\"params\":{\"connection\":\"scen-pg\",\"sql\":\"SELECT * FROM scen_no_such_table\"}},"
                + "{\"id\":\"after\",\"type\":\"set_project_vars\",\"params\":{\"variables\":{\"never\":1}}}]", "");
        JsonObject r = waitRun(run("FAILS", "{}"));
        assertEquals("FAILED", r.get("outcome").getAsString());
        JsonArray steps = stepRuns("FAILS", r.get("runId").getAsString());
        // Only two step runs are recorded, and the log of the step that never ran answers 404.
        assertEquals(2, steps.size());
        assertEquals("Step type 'nope_type' cannot run here: no runner for it", steps.get(0).getAsJsonObject().getAsJsonObject("result").get("message").getAsString());
        assertEquals("FAILED", outcome(steps, 1));
        assertTrue(steps.get(1).getAsJsonObject().getAsJsonObject("result").get("message").getAsString().contains("scen_no_such_table"));
        assertEquals(404, call("GET", S + "FAILS/" + r.get("runId").getAsString() + "/log?stepId=after", readerKey, null).status());
    }

    @Test
    void abortStopsTheRunningStep() throws Exception {
        create("SLOW", "[{\"id\":\"sleep\",\"type\":\"exec_sql\",\"params\":{\"connection\":\"scen-pg\",\"sql\":\"SELECT pg_sleep(30)\"}},"
                + "{\"id\":\"after\",\"type\":\"set_project_vars\",\"params\":{\"variables\":{\"never\":1}}}]", "");
        // Aborting when no run is going answers 200 with a message rather than an error.
        assertEquals("the scenario is not running", ok(call("POST", S + "SLOW/abort", runnerKey, null)).json().get("msg").getAsString());
        // start is taken before the run begins, so the elapsed-time check covers the whole abort.
        long start = System.currentTimeMillis();
        TriggerFire fire = run("SLOW", "{}");
        // The light view already reports running once run() returns.
        assertTrue(ok(call("GET", S + "SLOW/light", readerKey, null)).json().get("running").getAsBoolean());
        // Lets the 30-second SQL step be under way for a second before the abort attempts.
        Thread.sleep(1000);
        // The reader lacks RUN_SCENARIOS and is refused with 403; the runner's abort is accepted.
        assertEquals(403, call("POST", S + "SLOW/abort", readerKey, null).status());
        assertEquals("abort requested", ok(call("POST", S + "SLOW/abort", runnerKey, null)).json().get("msg").getAsString());
        JsonObject r = waitRun(fire);
        assertEquals("ABORTED", r.get("outcome").getAsString());
        JsonArray steps = stepRuns("SLOW", r.get("runId").getAsString());
        assertEquals(1, steps.size());
        assertEquals("ABORTED", outcome(steps, 0));
        // The step would sleep 30 s, so ending within 25 s shows the abort cut it short.
        assertTrue(System.currentTimeMillis() - start < 25000);
        // After a short pause, a further abort reports that the scenario is no longer running.
        Thread.sleep(200);
        assertEquals("the scenario is not running anymore", ok(call("POST", S + "SLOW/abort", runnerKey, null)).json().get("msg").getAsString());
    }

    @Test
    void runEndpointAnswersTheLicenceErrorAndRunAsUserRunsTheSteps() throws Exception {
        // ASUSER runs as scen-runner, while GHOST names a user that was never created.
        create("ASUSER", "[{\"id\":\"v\",\"type\":\"set_project_vars\",\"params\":{\"variables\":{\"byRunner\":true}}}]", ",\"runAsUser\":\"scen-runner\"");
        create("GHOST", "[]", ",\"runAsUser\":\"scen-ghost\"");
        // The run route refuses both admin and runner with the licence message, which is why run()
        // calls the trigger service instead.
        for (String key : new String[] {adminKey(), runnerKey}) {
            BackendHarness.Response resp = call("POST", S + "ASUSER/run", key, "{\"p\":1}");
            assertEquals(403, resp.status());
            assertEquals("Automated triggering of scenarios is not available in your license", resp.json().get("message").getAsString());
        }
        // The reader is refused with 403 without any mention of the licence.
        BackendHarness.Response denied = call("POST", S + "ASUSER/run", readerKey, null);
        assertEquals(403, denied.status());
        assertFalse(denied.body().contains("license"));

        JsonObject r = waitRun(run("ASUSER", "{}"));
        assertEquals("SUCCESS", r.get("outcome").getAsString());
        // The run reports scen-runner as its user. A run-as user that does not exist makes run()
        // throw IllegalArgumentException.
        assertEquals("scen-runner", r.get("runAs").getAsString());
        assertThrows(IllegalArgumentException.class, () -> run("GHOST", "{}"));
    }

    @Test
    void pytestStepKeepsItsJUnitReport() throws Exception {
        // The test file goes in the project's lib/python/tests folder under the config tree;
        // mkdirs creates the folder if it is missing.
        File tests = ApplicationConfigurator.getFile("config", "projects", "SCEN", "lib", "python", "tests");
        tests.mkdirs();
        // One test passes and one fails, so the run fails and the step report counts one failure
        // naming test_ko.
        Files.writeString(new File(tests, "test_numbers.py").toPath(), "def test_ok():\n    assert 1 + 1 == 2\n\ndef test_ko():\n    assert 1 + 1 == 3\n");
        create("PYTEST", "[{\"id\":\"unit\",\"type\":\"python_unit_test\"}]", "");
        JsonObject r = waitRun(run("PYTEST", "{}"));
        assertEquals("FAILED", r.get("outcome").getAsString());
        String report = ok(call("GET", S + "PYTEST/" + r.get("runId").getAsString() + "/step-run-report?stepId=unit", readerKey, null)).body();
        assertTrue(report.contains("failures=\"1\"") && report.contains("test_ko"), report);
    }

    @Test
    void sendMessageStepMailsThroughAChannel() throws Exception {
        Path mailDir = Files.createTempDirectory("scen-mails");
        // Starts a Python SMTP sink on a system-chosen port that stores each received mail as a
        // file in mailDir. Its stderr goes to this process's stderr.
        Process sink = new ProcessBuilder("python3", new File("../stubs/smtp_sink.py").getAbsolutePath(), "--port", "0", "--dir", mailDir.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            // The sink's first output line carries the port as its second space-separated word.
            String port = new BufferedReader(new InputStreamReader(sink.getInputStream(), StandardCharsets.UTF_8)).readLine().split(" ")[1];
            ok(call("POST", "/publicapi/messaging-channels/", adminKey(), "{\"id\":\"scen-mail\",\"type\":\"SMTP\",\"configuration\":{\"host\":\"localhost\",\"port\":"
                    + port + ",\"sender\":\"dip@example.com\"}}"));
            // The subject uses ${scenarioName} and ${tag}, which must come out as MAILER and t9 in
            // the stored mail.
            create("MAILER", "[{\"id\":\"mail\",\"type\":\"send_message\",\"params\":{\"channelId\":\"scen-mail\",\"to\":[\"ops@example.com\"],"
                    + "\"subject\":\"Done ${scenarioName} ${tag}\",\"body\":\"All good\"}}]", "");
            JsonObject r = waitRun(run("MAILER", "{\"tag\":\"t9\"}"));
            assertEquals("SUCCESS", r.get("outcome").getAsString(), r.toString());
            File[] mails = mailDir.toFile().listFiles();
            // Exactly one file in the folder means exactly one mail was received.
            assertEquals(1, mails.length);
            String mail = Files.readString(mails[0].toPath());
            assertTrue(mail.contains("Subject: Done MAILER t9") && mail.contains("ops@example.com") && mail.contains("All good"), mail);
        } finally {
            // The sink is destroyed in finally, so a failing assertion does not leave it running.
            sink.destroy();
        }
    }
}
