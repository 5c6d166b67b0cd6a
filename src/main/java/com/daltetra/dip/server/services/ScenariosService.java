/*
 * Reads and writes scenario definitions as JSON files under projects/<key>/scenarios through the
 * transaction bound to the current thread. Each scenario may also have extra files whose names
 * start with its id and a dot. Runs and step runs are read from the jobs database, fake runs are
 * written there, and test reports are built from the last runs as JUnit XML or as an HTML page
 * from a FreeMarker template. Reads need a transaction already bound to the thread and writes need
 * a writable one. The test-status methods open a read transaction of their own and close it before
 * they query the jobs database.
 */
package com.daltetra.dip.server.services;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.scenarios.TestingStatus;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.gson.JsonObject;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

/**
 * The scenarios of projects, read and written in the thread's transaction, and their runs (in the
 * jobs database) and test reports.
 */
@Service
public class ScenariosService {
    @Autowired private ReadOnlyJobsInternalDB jobsInternalDB;
    @Autowired private ReadWriteJobsInternalDB readWriteJobsInternalDB;
    @Autowired private ScenariosTriggerService scenariosTriggerService;
    @Autowired private TransactionService transactionService;

    /**
     * Every scenario file path in this class is built from this folder.
     */
    private static String dir(String projectKey) {
        return "projects/" + projectKey + "/scenarios";
    }

    /** The project's scenarios, by id, with no permission check. */
    public List<Scenario> listUnsafe(String projectKey) {
        Transaction t = TransactionContext.retrieve();
        String dir = "projects/" + projectKey + "/scenarios";
        // Reads one Scenario per JSON name, drops those that read as null, and sets projectKey
        // from the argument on each one.
        return t.listJsonNames(dir).stream()
                .map(n -> t.readObjectUnsafe(dir + "/" + n + ".json", Scenario.class)).filter(Objects::nonNull)
                .peek(s -> s.projectKey = projectKey).collect(Collectors.toList());
    }

    public List<Scenario> list(String projectKey) {
        return listUnsafe(projectKey);
    }

    public Scenario getOrNullUnsafe(String projectKey, String scenarioId) {
        // The id is validated before any path is built, so an id with a slash or a dot never
        // reaches the store; it gives null here and 404 in getMandatoryUnsafe.
        if (!validId(scenarioId)) return null;
        Scenario s = TransactionContext.retrieve().readObjectUnsafe(dir(projectKey) + "/" + scenarioId + ".json", Scenario.class);
        // The project key and the id are taken from the arguments, not from whatever the stored
        // JSON holds.
        if (s != null) s.withProjectKey(projectKey).withId(scenarioId);
        return s;
    }

    /**
     * Records a run of the scenario that did not take place, as the user: started at the date (ISO
     * 8601), ended a minute later with the outcome (SUCCESS, WARNING, FAILED or ABORTED).
     */
    public ScenarioRun fakeRun(DSSAuthCtx user, String projectKey, String scenarioId, String date, String outcome) throws SQLException {
        Scenario s = getMandatoryUnsafe(projectKey, scenarioId);
        // The date must be ISO 8601 or parsing throws; the run id comes from the start time down
        // to the millisecond.
        DateTime start = DateTime.parse(date);
        ScenarioRun run = new ScenarioRun(s, "fake-" + start.toString("yyyy-MM-dd-HH-mm-ss-SSS"), user);
        run.start = start.getMillis();
        run.end = start.plusMinutes(1).getMillis();
        // valueOf throws for an unknown outcome before anything is saved; name() stores the
        // outcome's canonical name.
        run.outcome = ReportItem.Outcome.valueOf(outcome).name();
        readWriteJobsInternalDB.saveScenarioRun(run);
        return run;
    }

    /** The scenario; 404 when there is none. */
    public Scenario getMandatoryUnsafe(String projectKey, String scenarioId) {
        Scenario s = getOrNullUnsafe(projectKey, scenarioId);
        if (s == null) throw new NotFoundException("Scenario " + scenarioId + " does not exist in project " + projectKey);
        return s;
    }

    private static boolean validId(String id) {
        return id != null && id.matches("[A-Za-z0-9_-]+");
    }

    /** Creates the scenario under its id, or under one made from its name when it has none. */
    public Scenario create(String projectKey, Scenario scenario) {
        RWTransaction t = TransactionContext.retrieveWrite();
        if (StringUtils.isBlank(scenario.id)) {
            // The id is built from the name with everything except letters, digits and underscores
            // removed, then uppercased, and falls back to SCENARIO when nothing is left. For
            // example, Daily build #2 gives DAILYBUILD2.
            String base = StringUtils.defaultIfEmpty(scenario.name.replaceAll("[^A-Za-z0-9_]", "").toUpperCase(), "SCENARIO");
            String id = base;
            // When the id is already taken, _2, then _3 and so on are appended until a free file
            // name is found, for example DAILYBUILD2_2.
            for (int i = 2; t.exists(dir(projectKey) + "/" + id + ".json"); i++) id = base + "_" + i;
            scenario.id = id;
        } else if (!validId(scenario.id)) {
            throw new IllegalArgumentException("Invalid scenario id: " + scenario.id);
        } else if (t.exists(dir(projectKey) + "/" + scenario.id + ".json")) {
            throw new IllegalArgumentException("Scenario " + scenario.id + " already exists in project " + projectKey);
        }
        // Scenarios stored without a type are stored as step-based.
        if (StringUtils.isBlank(scenario.type)) scenario.type = Scenario.STEP_BASED;
        scenario.projectKey = projectKey;
        t.writeObject(dir(projectKey) + "/" + scenario.id + ".json", scenario);
        return scenario;
    }

    /** Replaces the stored scenario; 404 when there is none. */
    public void save(String projectKey, Scenario scenario) {
        // This only checks that the scenario exists; the stored content is then replaced as a
        // whole.
        getMandatoryUnsafe(projectKey, scenario.id);
        if (StringUtils.isBlank(scenario.type)) scenario.type = Scenario.STEP_BASED;
        TransactionContext.retrieveWrite().writeObject(dir(projectKey) + "/" + scenario.id + ".json", scenario);
    }

    /** Updates only the fields named (from the given scenario, removed when it has none); 404 when there is none. */
    public void saveNoParams(String projectKey, Scenario scenario, List<String> fields) {
        // Merges at JSON level: each named field is copied from the given scenario, or removed
        // when the given scenario's JSON lacks it, and every other stored field is left untouched.
        // For example, fields [name] changes only the name.
        JsonObject stored = JSON.toJsonObject(getMandatoryUnsafe(projectKey, scenario.id));
        JsonObject given = JSON.toJsonObject(scenario);
        for (String f : fields) {
            if (given.has(f)) {
                stored.add(f, given.get(f));
            } else {
                stored.remove(f);
            }
        }
        TransactionContext.retrieveWrite().writeObject(dir(projectKey) + "/" + scenario.id + ".json", JSON.parse(stored, Scenario.class));
    }

    public void delete(String projectKey, String scenarioId) {
        RWTransaction t = TransactionContext.retrieveWrite();
        getMandatoryUnsafe(projectKey, scenarioId);
        // Deletes every file whose name starts with the id and a dot, so the definition and its
        // payloads such as ID.py go, while a scenario named IDX keeps its files.
        for (String n : t.listNames(dir(projectKey))) {
            if (n.startsWith(scenarioId + ".")) t.delete(dir(projectKey) + "/" + n);
        }
    }

    /**
     * Needs the scenario to exist and an alphanumeric extension other than json, so a payload can
     * never overwrite the definition; for example, py gives the path .../scenarios/ID.py.
     */
    private String payloadPath(String projectKey, String scenarioId, String extension) {
        getMandatoryUnsafe(projectKey, scenarioId);
        if (extension == null || !extension.matches("[A-Za-z0-9]+") || "json".equals(extension)) {
            throw new IllegalArgumentException("Invalid payload extension: " + extension);
        }
        return dir(projectKey) + "/" + scenarioId + "." + extension;
    }

    /** The script of a custom scenario ("" when it has none). */
    public String getPayload(String projectKey, String scenarioId, String extension) {
        // A missing payload file reads as an empty string.
        return StringUtils.defaultString(TransactionContext.retrieve().readStringUnsafe(payloadPath(projectKey, scenarioId, extension)));
    }

    public void savePayload(String projectKey, String scenarioId, String extension, String script) {
        TransactionContext.retrieveWrite().writeString(payloadPath(projectKey, scenarioId, extension), script);
    }

    /* Runs */

    /** The scenario's latest runs, newest first, optionally leaving out those still running or without outcome. */
    public List<ScenarioRun> getLastRuns(Scenario scenario, int count, boolean onlyFinished, boolean includeWithoutOutcome) throws Exception {
        // The filters run after the fetch, so fewer than count runs may come back.
        return jobsInternalDB.getLastScenarioRuns(scenario.projectKey, scenario.id, count).stream()
                .filter(r -> !onlyFinished || r.end != 0)
                .filter(r -> includeWithoutOutcome || r.outcome != null).collect(Collectors.toList());
    }

    /** The scenario's latest runs (only the ended ones if asked), newest first. */
    public List<ScenarioRun> getLastRuns(String projectKey, String scenarioId, int limit, boolean onlyFinished) throws Exception {
        return jobsInternalDB.getLastScenarioRuns(projectKey, scenarioId, limit, onlyFinished);
    }

    /** The runs started from the first day to the last (both whole), oldest first. */
    public List<ScenarioRun> getRunsByDate(String projectKey, String scenarioId, DateTime fromDate, DateTime toDate) throws Exception {
        // The range runs from the start of the first day to the start of the day after the last,
        // in the zone of the given DateTime values.
        return jobsInternalDB.getScenarioRunsBetween(projectKey, scenarioId, fromDate.withTimeAtStartOfDay().getMillis(),
                toDate.withTimeAtStartOfDay().plusDays(1).getMillis());
    }

    /** The run that the trigger fire started; 404 when there is none. */
    public ScenarioRun getScenarioRunStartedByTriggerFire(String projectKey, String scenarioId, String triggerId, String triggerRunId) throws Exception {
        ScenarioRun r = jobsInternalDB.getScenarioRunForTriggerFireOrNull(projectKey, scenarioId, triggerId, triggerRunId);
        if (r == null) throw new NotFoundException("No run of scenario " + scenarioId + " started by fire " + triggerRunId + " of trigger " + triggerId);
        return r;
    }

    public static class ScenarioRunDetails {
        /** Null when there is no such run. */
        public ScenarioRun scenarioRun;
        public List<StepRun> stepRuns = new ArrayList<>();
        /** The last lines of the run's log, for those who may read logs. */
        public String logTail;
    }

    public ScenarioRunDetails getScenarioRunDetails(String projectKey, String scenarioId, String runId, boolean includeLogs) throws SQLException, IOException {
        ScenarioRunDetails ret = new ScenarioRunDetails();
        ret.scenarioRun = jobsInternalDB.getScenarioRunOrNull(projectKey, scenarioId, runId);
        // When there is no such run, the answer has a null run and no step runs.
        if (ret.scenarioRun == null) return ret;
        ret.stepRuns = jobsInternalDB.getStepRuns(projectKey, scenarioId, runId);
        File log = ScenarioRunContext.getRunLogFile(projectKey, scenarioId, runId);
        if (includeLogs && log.isFile()) {
            List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            ret.logTail = String.join("\n", lines.subList(Math.max(0, lines.size() - 100), lines.size()));
        }
        return ret;
    }

    public Optional<ReportItem.RanPythonUnitTest> findRanPythonUnitTestItem(List<ReportItem> items) {
        // Returns the first item of that type in list order, or empty when there is none.
        return items.stream().filter(i -> i instanceof ReportItem.RanPythonUnitTest).map(i -> (ReportItem.RanPythonUnitTest) i).findFirst();
    }

    /* Test scenarios and their reports */

    /** Each test scenario of the project with its last run (of the bundle's runs when one is named), read outside a transaction. */
    private List<TestingStatus.ScenarioTestStatus> lastTestRuns(String projectKey, String bundleId) throws SQLException {
        List<Scenario> scenarios;
        // The scenario list is read inside a transaction that is closed before the jobs database
        // is queried.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            scenarios = listUnsafe(projectKey);
        }
        List<TestingStatus.ScenarioTestStatus> ret = new ArrayList<>();
        for (Scenario s : scenarios) {
            if (!s.markedAsTest) continue;
            TestingStatus.ScenarioTestStatus st = new TestingStatus.ScenarioTestStatus();
            st.scenarioId = s.id;
            st.scenarioName = s.name;
            // With no bundle named, only the latest run is fetched. With a bundle, up to 1000
            // latest runs are scanned and the newest one from that bundle is kept; a test with
            // none among them gets a null last run.
            st.lastRun = jobsInternalDB.getLastScenarioRuns(projectKey, s.id, bundleId == null ? 1 : 1000).stream()
                    .filter(r -> bundleId == null || bundleId.equals(r.bundleId)).findFirst().orElse(null);
            ret.add(st);
        }
        return ret;
    }

    public TestingStatus getTestingStatus(String projectKey, String bundleId) throws SQLException {
        TestingStatus ret = new TestingStatus();
        ret.projectKey = projectKey;
        ret.bundleId = bundleId;
        ret.scenarios = lastTestRuns(projectKey, bundleId);
        ret.nbScenarios = ret.scenarios.size();
        for (TestingStatus.ScenarioTestStatus s : ret.scenarios) {
            // A test that never ran counts only in nbScenarios.
            if (s.lastRun == null) continue;
            if (s.lastRun.end == 0) {
                ret.nbRunning++;
            } else if ("SUCCESS".equals(s.lastRun.outcome) || "WARNING".equals(s.lastRun.outcome)) {
                ret.nbPassed++;
            } else {
                ret.nbFailed++;
            }
        }
        // The overall status follows a fixed precedence: RUNNING, then FAILED, then PASSED, then
        // NONE. For example, one running test and one failed test give RUNNING.
        ret.status = ret.nbRunning > 0 ? TestingStatus.Status.RUNNING : ret.nbFailed > 0 ? TestingStatus.Status.FAILED
                : ret.nbPassed > 0 ? TestingStatus.Status.PASSED : TestingStatus.Status.NONE;
        return ret;
    }

    /** Starts a run of each test scenario of the project, fired by the caller; answers the testing status then. */
    public TestingStatus runTestScenarios_NT(DSSAuthCtx authCtx, String projectKey) throws Exception {
        List<Scenario> scenarios;
        // The read transaction is closed before any run is started.
        try (Transaction t = transactionService.beginRead()) {
            scenarios = listUnsafe(projectKey);
        }
        for (Scenario s : scenarios) {
            // Each test scenario is started with empty parameters; this method does not wait for
            // the runs to end.
            if (s.markedAsTest) scenariosTriggerService.startRun(authCtx, s, "Test scenarios run", new JsonObject());
        }
        String bundleId = null;
        // Only on an automation node is the status narrowed to the active bundle's runs; when the
        // bundle cannot be read, all runs are used.
        if (ApplicationConfigurator.getNodeType() == DSSNodeType.AUTOMATION) {
            try {
                bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
            } catch (IllegalArgumentException e) {
                bundleId = null;
            }
        }
        // The status is read right after the runs are started, so it shows whatever the jobs
        // database holds at that moment.
        return getTestingStatus(projectKey, bundleId);
    }

    /** Writes the run as a JUnit XML report: one test suite, a test case per step run. */
    public void createTestScenarioRunReportFile(ScenarioRun run, List<StepRun> stepRuns, File file) throws IOException {
        writeXml(file, w -> {
            w.writeStartElement("testsuites");
            writeSuite(w, run, stepRuns);
            w.writeEndElement();
        });
    }

    /**
     * Unlike a plain writer callback, this may throw SQLException, so report content can query the
     * jobs database while it is being written.
     */
    private interface XmlContent {
        void write(XMLStreamWriter w) throws XMLStreamException, SQLException;
    }

    private static void writeXml(File file, XmlContent content) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            // Stream and SQL errors are rethrown as IOException; the file stream itself is closed
            // by the try block.
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            content.write(w);
            w.writeEndDocument();
            w.close();
        } catch (XMLStreamException | SQLException e) {
            throw new IOException("Cannot write the report: " + e.getMessage(), e);
        }
    }

    public void createTestScenarioRunsReportFileForProject(String projectKey, File file) throws IOException, SQLException {
        createTestScenarioRunsReportFileForBundle(projectKey, null, file);
    }

    /** Writes the last run of each test scenario (of the bundle's runs when one is named) as a JUnit XML report. */
    public void createTestScenarioRunsReportFileForBundle(String projectKey, String bundleId, File file) throws IOException, SQLException {
        List<TestingStatus.ScenarioTestStatus> tests = lastTestRuns(projectKey, bundleId);
        writeXml(file, w -> {
            w.writeStartElement("testsuites");
            // The suite set is named after the project key, followed by a space and the bundle id
            // when a bundle is named.
            w.writeAttribute("name", projectKey + (bundleId == null ? "" : " " + bundleId));
            for (TestingStatus.ScenarioTestStatus s : tests) {
                // Tests that never ran are left out of the report.
                if (s.lastRun != null) writeSuite(w, s.lastRun, jobsInternalDB.getStepRuns(projectKey, s.scenarioId, s.lastRun.runId));
            }
            w.writeEndElement();
        });
    }

    private void writeSuite(XMLStreamWriter w, ScenarioRun run, List<StepRun> stepRuns) throws XMLStreamException {
        w.writeStartElement("testsuite");
        w.writeAttribute("name", run.projectKey + "." + run.scenarioId);
        w.writeAttribute("id", run.runId);
        w.writeAttribute("tests", String.valueOf(stepRuns.size()));
        // FAILED steps are counted as failures and ABORTED steps as skipped.
        w.writeAttribute("failures", String.valueOf(stepRuns.stream().filter(s -> s.result.outcome == ReportItem.Outcome.FAILED).count()));
        w.writeAttribute("skipped", String.valueOf(stepRuns.stream().filter(s -> s.result.outcome == ReportItem.Outcome.ABORTED).count()));
        w.writeAttribute("timestamp", new DateTime(run.start).toString());
        w.writeAttribute("time", seconds(run.start, run.end));
        for (StepRun sr : stepRuns) {
            w.writeStartElement("testcase");
            w.writeAttribute("classname", run.projectKey + "." + run.scenarioId);
            // The test case is named after the step id, with the step name in brackets when it has
            // one, for example step1 (Build).
            w.writeAttribute("name", sr.step.id + (sr.step.name == null ? "" : " (" + sr.step.name + ")"));
            w.writeAttribute("time", seconds(sr.result.start, sr.result.end));
            if (sr.result.outcome == ReportItem.Outcome.FAILED) {
                w.writeStartElement("failure");
                w.writeAttribute("message", StringUtils.defaultString(sr.result.message));
                w.writeEndElement();
            } else if (sr.result.outcome == ReportItem.Outcome.ABORTED || sr.result.outcome == null) {
                w.writeEmptyElement("skipped");
            }
            w.writeEndElement();
        }
        w.writeEndElement();
    }

    private static String seconds(long start, long end) {
        // Gives the duration in seconds, for example a start of 1000 and an end of 3500 give 2.5.
        // An end of 0 (not ended) gives 0.0, because the int 0 is widened to double in the
        // conditional.
        return String.valueOf(end == 0 ? 0 : (end - start) / 1000.0);
    }

    /** Writes the last run of each test scenario (of the bundle's runs when one is named) as an HTML page. */
    public void createTestScenarioRunsHTMLReportFile(String projectKey, String bundleId, String nodeId, String userName, File file)
            throws IOException, SQLException, TemplateException {
        TestingStatus status = getTestingStatus(projectKey, bundleId);
        List<Map<String, Object>> scenarios = new ArrayList<>();
        for (TestingStatus.ScenarioTestStatus s : status.scenarios) {
            Map<String, Object> m = new HashMap<>();
            m.put("id", s.scenarioId);
            m.put("name", StringUtils.defaultString(s.scenarioName, s.scenarioId));
            // A test with no run shows NOT RUN, a running one shows RUNNING, and an ended one
            // shows its stored outcome.
            m.put("outcome", s.lastRun == null ? "NOT RUN" : s.lastRun.end == 0 ? "RUNNING" : s.lastRun.outcome);
            m.put("runId", s.lastRun == null ? "" : s.lastRun.runId);
            m.put("start", s.lastRun == null ? "" : new DateTime(s.lastRun.start).toString());
            List<Map<String, Object>> steps = new ArrayList<>();
            // Step runs are fetched only for tests that have a last run.
            for (StepRun sr : s.lastRun == null ? List.<StepRun>of() : jobsInternalDB.getStepRuns(projectKey, s.scenarioId, s.lastRun.runId)) {
                Map<String, Object> sm = new HashMap<>();
                sm.put("id", sr.step.id);
                sm.put("type", StringUtils.defaultString(sr.step.type));
                sm.put("outcome", sr.result.outcome == null ? "RUNNING" : sr.result.outcome.name());
                sm.put("message", StringUtils.defaultString(sr.result.message));
                steps.add(sm);
            }
            m.put("steps", steps);
            scenarios.add(m);
        }
        Map<String, Object> model = new HashMap<>();
        model.put("projectKey", projectKey);
        model.put("bundleId", StringUtils.defaultString(bundleId));
        model.put("nodeId", StringUtils.defaultString(nodeId));
        model.put("userName", StringUtils.defaultString(userName));
        model.put("generatedOn", DateTime.now().toString());
        model.put("status", status.status.name());
        model.put("scenarios", scenarios);
        // A new template configuration is made on each call, loading the template from /scenarios
        // on the classpath.
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_34);
        cfg.setClassForTemplateLoading(ScenariosService.class, "/scenarios");
        cfg.setDefaultEncoding("UTF-8");
        Template template = cfg.getTemplate("test-scenarios-report.ftlh");
        // The output is written in UTF-8, the same encoding set for the template.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            template.process(model, w);
        }
    }

    public int approximateCount(String projectKey) {
        // Counts JSON names without reading the files, so unlike listUnsafe it also counts files
        // that read as null.
        return TransactionContext.retrieve().listJsonNames(dir(projectKey)).size();
    }
}
