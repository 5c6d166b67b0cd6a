/*
 * Runs the public runnables API against Python macros of a plugin written to disk in start. Each
 * macro is a directory holding a runnable.json descriptor and a runnable.py class, and the API
 * exposes it as T followed by its directory name. run, state and result wrap the matching routes
 * with the admin key. A result can be read once: a second read is 400, and state then reports the
 * run as gone. runOneIsNotMixedWithRunsTenAndMore carries Order(1), so the order annotation runs
 * it before all unannotated tests, while the run counter is still low.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonObject;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PublicAPIRunnablesControllerTest {
    static final String R = "/publicapi/projects/RNP/runnables/";
    /**
     * Combined with a macro directory name it gives the runnable id, for example
     * pyrunnable_rntest_echo.
     */
    static final String T = "pyrunnable_rntest_";
    /**
     * Created in start and deleted in removePlugin after all tests.
     */
    static File plugin;
    static String readerKey;
    static String outsiderKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        plugin = ApplicationConfigurator.getFile("plugins", "installed", "rntest");
        Files.createDirectories(plugin.toPath());
        Files.writeString(new File(plugin, "plugin.json").toPath(), "{\"id\":\"rntest\"}");
        // Shared constructor of most macros; it keeps the project key and run params, but not
        // plugin_config.
        String init = "    def __init__(self, project_key, config, plugin_config):\n        self.pk, self.config = project_key, config\n\n";
        // echo returns its params and project key, and prints to stdout to show that output does
        // not spoil the JSON result.
        macro("echo", "{\"meta\":{\"label\":\"Echo\"},\"resultType\":\"JSON_OBJECT\",\"params\":[{\"name\":\"i\",\"type\":\"INT\"}]}",
                "class Echo:\n" + init + "    def run(self, progress_callback):\n        progress_callback(1)\n        print('noise')\n"
                        + "        return {'got': self.config, 'project': self.pk}\n");
        // page reads config['title'], so a run without title raises KeyError, which
        // macroErrorIsAnErrorResult uses.
        macro("page", "{\"meta\":{\"label\":\"Page\"},\"resultType\":\"HTML\"}",
                "class Page:\n" + init + "    def run(self, progress_callback):\n        return '<h1>' + self.config['title'] + '</h1>'\n");
        // The FILE result is the name of a file written in the run's working directory, and the
        // API serves its content.
        macro("file", "{\"resultType\":\"FILE\",\"mimeType\":\"text/csv\"}",
                "class File:\n" + init + "    def run(self, progress_callback):\n        open('out.csv', 'w').write('a,b\\n1,2\\n')\n"
                        + "        return 'out.csv'\n");
        // slow writes its own pid before sleeping 120 seconds, so abortKillsTheProcess can find
        // the process and see it die.
        macro("slow", "{\"resultType\":\"JSON_OBJECT\"}", "import os, time\nclass Slow:\n" + init
                + "    def run(self, progress_callback):\n        open('pid', 'w').write(str(os.getpid()))\n        time.sleep(120)\n");
        // requiresGlobalAdmin hides this macro from non-admins, as rightsAndUnknownMacros checks.
        macro("adminonly", "{\"requiresGlobalAdmin\":true}", "class A:\n" + init + "    def run(self, progress_callback):\n        pass\n");
        readerKey = BackendHarness.createUserWithKey("rn-reader");
        outsiderKey = BackendHarness.createUserWithKey("rn-outsider");
        SerializedProject p = new SerializedProject();
        p.projectKey = "RNP";
        p.name = "RNP";
        // rn-reader gets READ_CONF on RNP; rn-outsider gets no project right.
        p.permissions.add(BackendHarness.item("rn-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
    }

    @AfterAll
    static void removePlugin() {
        FileUtils.deleteQuietly(plugin);
    }

    /**
     * Can also be called after start, as macroGetsThePluginSettings does to add a macro at test
     * time.
     */
    static void macro(String id, String desc, String code) throws Exception {
        File dir = new File(plugin, "python-runnables/" + id);
        Files.createDirectories(dir.toPath());
        Files.writeString(new File(dir, "runnable.json").toPath(), desc);
        Files.writeString(new File(dir, "runnable.py").toPath(), code);
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /**
     * With wait=true the call returns after the run ends; with false it returns at once and the
     * caller polls state.
     */
    static String run(String macro, String params, boolean wait) throws Exception {
        return ok(call("POST", R + T + macro + "?wait=" + wait, adminKey(), "{\"params\":" + params + "}")).json().get("runId").getAsString();
    }

    static JsonObject state(String macro, String runId) throws Exception {
        return ok(call("GET", R + T + macro + "/state/" + runId, adminKey(), null)).json();
    }

    static String result(String macro, String runId) throws Exception {
        return ok(call("GET", R + T + macro + "/result/" + runId, adminKey(), null)).body();
    }

    @Test
    @Order(1)
    void runOneIsNotMixedWithRunsTenAndMore() throws Exception {
        // Run ids count up from this class's first run: run k and run 10k both exist, and fetching
        // run k's result leaves run 10k's
        Map<Integer, String> runIds = new HashMap<>();
        int first = 0;
        // Stops once the first run number is known and run first*10 has been made; starting low
        // keeps this short, for example first = 1 needs runs 1 to 10.
        while (first < 1 || !runIds.containsKey(first * 10)) {
            // Each run's n is the count of earlier runs, so it records how far the run is from the
            // first.
            String runId = run("echo", "{\"n\":" + runIds.size() + "}", true);
            // The fourth colon-separated field of the run id is its run number.
            int n = Integer.parseInt(runId.split(":")[3]);
            if (first < 1) first = n;
            runIds.put(n, runId);
        }
        // Since ids count up, first is also the smallest key, so its result must show n as 0, not
        // the n of run first*10.
        assertTrue(result("echo", runIds.get(first)).contains("\"n\": " + (first - runIds.keySet().stream().min(Integer::compare).get())));
        // Reading run first's result must leave run first*10's result in place.
        assertTrue(result("echo", runIds.get(first * 10)).contains("\"got\""));
    }

    @Test
    void listAndGet() throws Exception {
        String list = ok(call("GET", R, adminKey(), null)).body();
        for (String m : new String[] {"echo", "page", "file", "slow", "adminonly"}) assertTrue(list.contains("\"" + T + m + "\""), list);
        JsonObject echo = ok(call("GET", R + T + "echo", adminKey(), null)).json();
        assertEquals("Echo", echo.getAsJsonObject("meta").get("label").getAsString());
        assertEquals("JSON_OBJECT", echo.get("resultType").getAsString());
        assertEquals("rntest", echo.get("ownerPluginId").getAsString());
    }

    @Test
    void runWithWaitGivesTheJsonResultOnce() throws Exception {
        String runId = run("echo", "{\"x\":1}", true);
        JsonObject s = state("echo", runId);
        assertEquals("JSON_OBJECT", s.get("type").getAsString(), s.toString());
        String body = result("echo", runId);
        assertTrue(body.contains("\"x\": 1") && body.contains("\"project\": \"RNP\""), body);
        // The result was consumed by the first read.
        assertEquals(400, call("GET", R + T + "echo/result/" + runId, adminKey(), null).status());
        assertFalse(state("echo", runId).get("exists").getAsBoolean());
    }

    @Test
    void runWithoutWaitThenStateAndHtmlResult() throws Exception {
        String runId = run("page", "{\"title\":\"Hello\"}", false);
        // Polls up to 100 times every 100 ms, about ten seconds, until state has a type, meaning a
        // result is ready.
        for (int i = 0; i < 100 && !state("page", runId).has("type"); i++) Thread.sleep(100);
        assertEquals("HTML", state("page", runId).get("type").getAsString());
        assertEquals("<h1>Hello</h1>", result("page", runId));
    }

    @Test
    void fileResultIsTheKeptFile() throws Exception {
        assertEquals("a,b\n1,2\n", result("file", run("file", "{}", true)));
    }

    @Test
    void macroErrorIsAnErrorResult() throws Exception {
        // Without title the macro raises, yet the run still starts with 200; the failure shows
        // only in the result.
        String runId = run("page", "{}", true);
        BackendHarness.Response r = call("GET", R + T + "page/result/" + runId, adminKey(), null);
        assertEquals(500, r.status());
        assertTrue(r.body().contains("KeyError"), r.body());
    }

    @Test
    void abortKillsTheProcess() throws Exception {
        String runId = run("slow", "{}", false);
        // The run's working directory is named from the runnable id and the run number, the same
        // field run parses.
        File pid = ApplicationConfigurator.getFile("tmp/runnables/" + T + "slow_" + runId.split(":")[3], "pid");
        // A non-empty pid file means the Python process has started and is sleeping.
        for (int i = 0; i < 100 && (!pid.isFile() || pid.length() == 0); i++) Thread.sleep(100);
        assertTrue(state("slow", runId).get("running").getAsBoolean());
        ok(call("POST", R + T + "slow/abort/" + runId, adminKey(), null));
        assertFalse(state("slow", runId).get("exists").getAsBoolean());
        // The pid is read after the abort; the file stays readable although the run is gone from
        // state.
        long p = Long.parseLong(Files.readString(pid.toPath()));
        // ProcessHandle.of is empty once the process is gone, which counts as not alive.
        for (int i = 0; i < 100 && ProcessHandle.of(p).map(ProcessHandle::isAlive).orElse(false); i++) Thread.sleep(100);
        assertFalse(ProcessHandle.of(p).map(ProcessHandle::isAlive).orElse(false));
    }

    @Test
    void macroGetsThePluginSettings() throws Exception {
        macro("settings", "{\"resultType\":\"JSON_OBJECT\"}", "class S:\n    def __init__(self, project_key, config, plugin_config):\n"
                + "        self.plugin_config = plugin_config\n\n    def run(self, progress_callback):\n        return self.plugin_config\n");
        // The plugin settings reach the macro as its plugin_config constructor argument.
        ok(call("POST", "/publicapi/plugins/rntest/settings", adminKey(), "{\"config\":{\"host\":\"db.example.local\"}}"));
        String body = result("settings", run("settings", "{}", true));
        assertTrue(body.contains("\"host\": \"db.example.local\""), body);
    }

    @Test
    void rightsAndUnknownMacros() throws Exception {
        assertEquals(403, call("GET", R, outsiderKey, null).status());
        // An outsider cannot even start a run, before the macro is looked up.
        assertEquals(403, call("POST", R + T + "echo", outsiderKey, "{}").status());
        String list = ok(call("GET", R, readerKey, null)).body();
        // The reader can list macros, but the list leaves out the admin-only one.
        assertTrue(list.contains(T + "echo") && !list.contains(T + "adminonly"), list);
        assertEquals(403, call("GET", R + T + "adminonly", readerKey, null).status());
        assertEquals(404, call("GET", R + T + "nope", adminKey(), null).status());
        assertEquals(404, call("POST", R + T + "nope", adminKey(), "{}").status());
    }
}
