/*
 * Reads job, scenario and data-quality results from the internal database named jobs, whose tables
 * and indexes schema() declares. Each query method opens its own connection with getConnection,
 * binds parameters into a prepared statement and maps rows into plain result classes, parsing JSON
 * columns with JSON.parse. Several "latest" methods read rows oldest first and let each later row
 * overwrite the earlier one in a map, so the newest row per key remains. Others ask the database
 * for the newest row directly, with descending order and LIMIT 1. deleteForProject removes a
 * project's rows from every table.
 */
package com.daltetra.dip.server.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.H2InternalDB;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.dataquality.UIRuleHistory;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.utils.JSON;

/**
 * Reads the results of jobs, scenarios and data-quality checks, in the internal database {@code jobs}.
 */
@Service
public class ReadOnlyJobsInternalDB extends H2InternalDB {
    public ReadOnlyJobsInternalDB() {
        // Names the database jobs for the parent class; ReportItem.registerJSON is called each
        // time an instance is built.
        super("jobs");
        ReportItem.registerJSON();
    }

    @Override
    protected String[] schema() {
        // Every statement uses IF NOT EXISTS, so the list can be applied again to an existing
        // database without error. The ALTER must follow the CREATE of scenario_runs, and it adds
        // the nullable run_json column to tables created without it. The indexes lead with project
        // key and object or scenario id and end with a time, matching the filters and orderings of
        // the queries below.
        return new String[] {
            "CREATE TABLE IF NOT EXISTS data_quality_points (id BIGINT AUTO_INCREMENT PRIMARY KEY, project_key VARCHAR(255) NOT NULL, "
                + "object_id VARCHAR(255) NOT NULL, time BIGINT NOT NULL, outcome VARCHAR(16) NOT NULL)",
            "CREATE INDEX IF NOT EXISTS data_quality_points_object ON data_quality_points(project_key, object_id, time)",
            "CREATE TABLE IF NOT EXISTS scenario_runs (run_id VARCHAR(64) PRIMARY KEY, project_key VARCHAR(255) NOT NULL, "
                + "scenario_id VARCHAR(255) NOT NULL, start_time BIGINT NOT NULL, end_time BIGINT NOT NULL, outcome VARCHAR(16))",
            "CREATE INDEX IF NOT EXISTS scenario_runs_scenario ON scenario_runs(project_key, scenario_id, start_time)",
            "ALTER TABLE scenario_runs ADD COLUMN IF NOT EXISTS run_json CLOB",
            "CREATE TABLE IF NOT EXISTS scenario_step_runs (project_key VARCHAR(255) NOT NULL, scenario_id VARCHAR(255) NOT NULL, "
                + "run_id VARCHAR(64) NOT NULL, step_index INT NOT NULL, step_run_json CLOB NOT NULL, PRIMARY KEY (run_id, step_index))",
            "CREATE TABLE IF NOT EXISTS scenario_trigger_fires (project_key VARCHAR(255) NOT NULL, scenario_id VARCHAR(255) NOT NULL, "
                + "trigger_id VARCHAR(255) NOT NULL, trigger_run_id VARCHAR(255) NOT NULL, run_id VARCHAR(64), fire_json CLOB NOT NULL, "
                + "PRIMARY KEY (project_key, scenario_id, trigger_id, trigger_run_id))",
            "CREATE TABLE IF NOT EXISTS data_quality_partition_points (id BIGINT AUTO_INCREMENT PRIMARY KEY, project_key VARCHAR(255) NOT NULL, "
                + "object_id VARCHAR(255) NOT NULL, partition_id VARCHAR(1024) NOT NULL, time BIGINT NOT NULL, outcome VARCHAR(16) NOT NULL)",
            "CREATE INDEX IF NOT EXISTS data_quality_partition_points_object ON data_quality_partition_points(project_key, object_id, time)",
            "CREATE TABLE IF NOT EXISTS data_quality_rule_results (id BIGINT AUTO_INCREMENT PRIMARY KEY, project_key VARCHAR(255) NOT NULL, "
                + "object_id VARCHAR(255) NOT NULL, partition_id VARCHAR(1024) NOT NULL, rule_id VARCHAR(255) NOT NULL, rule_json CLOB NOT NULL, "
                + "display_name VARCHAR(1024), time BIGINT NOT NULL, outcome VARCHAR(16) NOT NULL, message VARCHAR(4096), run_origin VARCHAR(1024))",
            "CREATE INDEX IF NOT EXISTS data_quality_rule_results_object ON data_quality_rule_results(project_key, object_id, time)",
            "CREATE TABLE IF NOT EXISTS object_builds (id BIGINT AUTO_INCREMENT PRIMARY KEY, project_key VARCHAR(255) NOT NULL, "
                + "object_id VARCHAR(255) NOT NULL, object_type VARCHAR(64) NOT NULL, job_id VARCHAR(255) NOT NULL, build_start_time BIGINT NOT NULL, build_end_time BIGINT NOT NULL)",
            "CREATE INDEX IF NOT EXISTS object_builds_object ON object_builds(project_key, object_id, build_end_time)"
        };
    }

    /** The outcome of the data-quality checks of an object at a time. */
    public static class DataQualityPoint {
        public String objectId;
        public long time;
        /**
         * Parsed from the stored text with valueOf, so that text must name a CheckOutcome constant
         * exactly.
         */
        public AbstractCheckContext.CheckOutcome outcome;

        public AbstractCheckContext.CheckOutcome getOutcome() {
            return outcome;
        }
    }

    public static class DataQualityLastObjectPoint {
        /**
         * Set by the methods below to the newest point found for the object.
         */
        public DataQualityPoint last;
    }

    /** Per object of the project (by id), its latest data-quality point. */
    public Map<String, DataQualityLastObjectPoint> getLastDataQualityObjectStatusesForProject(String projectKey) throws SQLException {
        // A LinkedHashMap keeps object ids in the order of their first point, because replacing a
        // value does not move its key.
        Map<String, DataQualityLastObjectPoint> ret = new LinkedHashMap<>();
        // The range 0 to Long.MAX_VALUE takes every point with a non-negative time. Rows arrive
        // oldest first, so each later point overwrites lp.last. Example: A@10 OK, B@12 ERROR, A@15
        // WARNING gives A→WARNING@15 and B→ERROR@12, with A first.
        for (DataQualityPoint p : getDataQualityPoints(projectKey, 0, Long.MAX_VALUE)) {
            DataQualityLastObjectPoint lp = ret.computeIfAbsent(p.objectId, k -> new DataQualityLastObjectPoint());
            lp.last = p;
        }
        return ret;
    }

    /** The project's data-quality points between the times (inclusive), oldest first. */
    public List<DataQualityPoint> getDataQualityPoints(String projectKey, long from, long to) throws SQLException {
        List<DataQualityPoint> ret = new ArrayList<>();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT object_id, time, outcome FROM data_quality_points WHERE project_key = ? AND time >= ? AND time <= ? ORDER BY time, id")) {
            ps.setString(1, projectKey);
            ps.setLong(2, from);
            ps.setLong(3, to);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DataQualityPoint p = new DataQualityPoint();
                    p.objectId = rs.getString(1);
                    p.time = rs.getLong(2);
                    // valueOf throws IllegalArgumentException on text that is no constant, which
                    // aborts the whole read.
                    p.outcome = AbstractCheckContext.CheckOutcome.valueOf(rs.getString(3));
                    ret.add(p);
                }
            }
        }
        return ret;
    }

    /** The scenario's latest runs, newest first. */
    public List<ScenarioRun> getLastScenarioRuns(String projectKey, String scenarioId, int count) throws SQLException {
        // count becomes the SQL LIMIT, and unfinished runs are included.
        return getLastScenarioRuns(projectKey, scenarioId, count, false);
    }

    /** The scenario's latest runs (only those ended, if asked), newest first. */
    public List<ScenarioRun> getLastScenarioRuns(String projectKey, String scenarioId, int count, boolean onlyFinished) throws SQLException {
        // When onlyFinished is false, "? = FALSE" is true and every run passes. When it is true,
        // only rows with a non-zero end_time pass, so an end_time of 0 marks a run not yet ended.
        // The values are bound in placeholder order: project, scenario, flag, count.
        return readScenarioRuns("SELECT run_id, start_time, end_time, outcome, run_json, project_key, scenario_id FROM scenario_runs WHERE project_key = ? "
                + "AND scenario_id = ? AND (? = FALSE OR end_time <> 0) ORDER BY start_time DESC LIMIT ?", projectKey, scenarioId, onlyFinished, count);
    }

    /** The runs (of the scenario, or of all the project's when null) started between the times (from inclusive, to exclusive), oldest first. */
    public List<ScenarioRun> getScenarioRunsBetween(String projectKey, String scenarioId, long from, long to) throws SQLException {
        // scenarioId is bound twice. The CAST gives a null parameter a type so that "IS NULL" can
        // switch off the scenario filter, and the second copy is compared when it is not null.
        // Example: from 100, to 200 keeps a run started at 100 but not one started at 200.
        return readScenarioRuns("SELECT run_id, start_time, end_time, outcome, run_json, project_key, scenario_id FROM scenario_runs WHERE project_key = ? "
                + "AND (CAST(? AS VARCHAR) IS NULL OR scenario_id = ?) AND start_time >= ? AND start_time < ? ORDER BY start_time", projectKey, scenarioId, scenarioId, from, to);
    }

    public ScenarioRun getScenarioRunOrNull(String projectKey, String scenarioId, String runId) throws SQLException {
        List<ScenarioRun> l = readScenarioRuns("SELECT run_id, start_time, end_time, outcome, run_json, project_key, scenario_id FROM scenario_runs "
                + "WHERE project_key = ? AND scenario_id = ? AND run_id = ?", projectKey, scenarioId, runId);
        // run_id is the primary key, so at most one row matches, and an empty result gives null.
        return l.isEmpty() ? null : l.get(0);
    }

    /** The run that the trigger fire started, or null. */
    public ScenarioRun getScenarioRunForTriggerFireOrNull(String projectKey, String scenarioId, String triggerId, String triggerRunId) throws SQLException {
        // The join goes through the fire's run_id, so a fire whose run_id is null matches no run
        // and the method returns null. The fire's four keys form its primary key, so at most one
        // row comes back.
        List<ScenarioRun> l = readScenarioRuns("SELECT r.run_id, r.start_time, r.end_time, r.outcome, r.run_json, r.project_key, r.scenario_id FROM scenario_runs r "
                + "JOIN scenario_trigger_fires f ON f.run_id = r.run_id WHERE f.project_key = ? AND f.scenario_id = ? AND f.trigger_id = ? AND f.trigger_run_id = ?",
                projectKey, scenarioId, triggerId, triggerRunId);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Arguments are bound by position with setObject. Their order must follow the ? placeholders,
     * and their Java types (String, Boolean, Integer, Long) decide how each value is bound.
     */
    private List<ScenarioRun> readScenarioRuns(String sql, Object... args) throws SQLException {
        List<ScenarioRun> ret = new ArrayList<>();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // run_json may be null, because the ALTER added it as a nullable column; a
                    // null gives an empty ScenarioRun, and otherwise the JSON fills the remaining
                    // fields.
                    ScenarioRun r = rs.getString(5) == null ? new ScenarioRun() : JSON.parse(rs.getString(5), ScenarioRun.class);
                    // These assignments come after parsing, so the table's columns override any
                    // values the JSON holds for the same fields.
                    r.projectKey = rs.getString(6);
                    r.scenarioId = rs.getString(7);
                    r.runId = rs.getString(1);
                    r.start = rs.getLong(2);
                    r.end = rs.getLong(3);
                    r.outcome = rs.getString(4);
                    ret.add(r);
                }
            }
        }
        return ret;
    }

    /** The step runs of the run, in the order they ran. */
    public List<StepRun> getStepRuns(String projectKey, String scenarioId, String runId) throws SQLException {
        List<StepRun> ret = new ArrayList<>();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT step_run_json FROM scenario_step_runs WHERE project_key = ? AND scenario_id = ? AND run_id = ? ORDER BY step_index")) {
            ps.setString(1, projectKey);
            ps.setString(2, scenarioId);
            ps.setString(3, runId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ret.add(JSON.parse(rs.getString(1), StepRun.class));
            }
        }
        return ret;
    }

    /**
     * The four keys are the table's primary key, so at most one fire matches; none gives null.
     */
    public TriggerFire getTriggerFireOrNull(String projectKey, String scenarioId, String triggerId, String triggerRunId) throws SQLException {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT fire_json FROM scenario_trigger_fires WHERE project_key = ? AND scenario_id = ? AND trigger_id = ? AND trigger_run_id = ?")) {
            ps.setString(1, projectKey);
            ps.setString(2, scenarioId);
            ps.setString(3, triggerId);
            ps.setString(4, triggerRunId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? JSON.parse(rs.getString(1), TriggerFire.class) : null;
            }
        }
    }

    public void deleteForProject(String projectKey) throws SQLException {
        // Names every table in schema(), each of which has a project_key column. A table added to
        // schema() must be listed here too, or its rows are left behind when a project is deleted.
        deleteProjectRows(projectKey, "data_quality_points", "scenario_runs", "data_quality_partition_points", "data_quality_rule_results", "object_builds",
                "scenario_step_runs", "scenario_trigger_fires");
    }

    /** A successful build of an object by a job. */
    public static class ObjectBuild {
        public String jobId;
        public long buildStartTime;
        public long buildEndTime;
    }

    /** The object's latest successful build, or null if no job built it. */
    public ObjectBuild getLatestSuccessfulBuildForObject(String projectKey, String objectId) throws SQLException {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT job_id, build_start_time, build_end_time FROM object_builds WHERE project_key = ? AND object_id = ? ORDER BY build_end_time DESC, id DESC LIMIT 1")) {
            ps.setString(1, projectKey);
            ps.setString(2, objectId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                ObjectBuild ret = new ObjectBuild();
                ret.jobId = rs.getString(1);
                ret.buildStartTime = rs.getLong(2);
                ret.buildEndTime = rs.getLong(3);
                return ret;
            }
        }
    }

    /** How many objects have each outcome as their latest. */
    public static class DataQualityOutcomeCounts {
        /**
         * Each counter is the number of objects whose latest point has that outcome.
         */
        public int okCount;
        public int warningCount;
        public int errorCount;
        public int emptyCount;
    }

    /** A project's latest data-quality status: when its checks last ran, and the latest outcome of each object, counted. */
    public static class DataQualityProjectPoint {
        /**
         * The greatest time among the latest points of the project's objects.
         */
        public long lastRunRuleComputeTime;
        public DataQualityOutcomeCounts last = new DataQualityOutcomeCounts();
    }

    /** Per project of the list that has data-quality points, its latest status. */
    public Map<String, DataQualityProjectPoint> getLastDataQualityProjectStatusesForList(List<String> projectKeys) throws SQLException {
        Map<String, DataQualityProjectPoint> ret = new LinkedHashMap<>();
        // An empty list returns at once, since otherwise the query would contain "IN ()", which is
        // not valid SQL.
        if (projectKeys.isEmpty()) return ret;
        // The inner query numbers each object's points newest first (time, then id), and the outer
        // query keeps rn = 1, leaving one row per object: its latest point. One placeholder is
        // generated per project key.
        String sql = "SELECT project_key, time, outcome FROM (SELECT project_key, time, outcome, ROW_NUMBER() OVER "
                + "(PARTITION BY project_key, object_id ORDER BY time DESC, id DESC) AS rn FROM data_quality_points WHERE project_key IN ("
                + String.join(",", java.util.Collections.nCopies(projectKeys.size(), "?")) + ")) AS latest WHERE rn = 1";
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < projectKeys.size(); i++) ps.setString(i + 1, projectKeys.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DataQualityProjectPoint p = ret.computeIfAbsent(rs.getString(1), k -> new DataQualityProjectPoint());
                    // Example: project P whose object A last had OK at 50 and object B last had
                    // ERROR at 70 gives time 70, okCount 1 and errorCount 1. Projects without
                    // points never appear, and map order follows the row order, which the query
                    // does not fix.
                    p.lastRunRuleComputeTime = Math.max(p.lastRunRuleComputeTime, rs.getLong(2));
                    // The four cases cover the constants counted here; valueOf throws on stored
                    // text that names no constant.
                    switch (AbstractCheckContext.CheckOutcome.valueOf(rs.getString(3))) {
                        case OK -> p.last.okCount++;
                        case WARNING -> p.last.warningCount++;
                        case ERROR -> p.last.errorCount++;
                        case EMPTY -> p.last.emptyCount++;
                    }
                }
            }
        }
        return ret;
    }

    /** A partition's latest data-quality run: when, and its outcome. */
    public static class DataQualityPartitionPoint {
        /**
         * Always equal to last.time.
         */
        public long lastRunRuleComputeTime;
        public DataQualityPoint last;
    }

    /** Per partition of the object, its latest run. */
    public Map<String, DataQualityPartitionPoint> getLastDataQualityPartitionStatusesForObject(String projectKey, String objectId) throws SQLException {
        // A null partition list turns off the partition filter.
        return getLastDataQualityPartitionStatusesForList(projectKey, objectId, null);
    }

    /** Per partition of the list (null: all) that has runs, its latest run. */
    public Map<String, DataQualityPartitionPoint> getLastDataQualityPartitionStatusesForList(String projectKey, String objectId, List<String> partitions) throws SQLException {
        Map<String, DataQualityPartitionPoint> ret = new LinkedHashMap<>();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT partition_id, time, outcome FROM data_quality_partition_points WHERE project_key = ? AND object_id = ? ORDER BY time, id")) {
            ps.setString(1, projectKey);
            ps.setString(2, objectId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Rows of partitions not in the list are skipped; contains on a List is a
                    // linear search per row.
                    if (partitions != null && !partitions.contains(rs.getString(1))) continue;
                    DataQualityPartitionPoint p = new DataQualityPartitionPoint();
                    p.last = new DataQualityPoint();
                    p.last.objectId = objectId;
                    p.last.time = p.lastRunRuleComputeTime = rs.getLong(2);
                    p.last.outcome = AbstractCheckContext.CheckOutcome.valueOf(rs.getString(3));
                    // put replaces the partition's entry, so the newest point remains, while the
                    // key keeps its first position. Example: p1@10 OK, p2@11 EMPTY, p1@20 ERROR
                    // gives p1→ERROR@20 and p2→EMPTY@11, with p1 first.
                    ret.put(rs.getString(1), p);
                }
            }
        }
        return ret;
    }

    /** The object's latest data-quality point, or null if it has none. */
    public DataQualityLastObjectPoint getLastDataQualityObjectStatus(String projectKey, String objectId) throws SQLException {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT time, outcome FROM data_quality_points WHERE project_key = ? AND object_id = ? ORDER BY time DESC, id DESC LIMIT 1")) {
            ps.setString(1, projectKey);
            ps.setString(2, objectId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                DataQualityLastObjectPoint ret = new DataQualityLastObjectPoint();
                ret.last = new DataQualityPoint();
                ret.last.objectId = objectId;
                ret.last.time = rs.getLong(1);
                ret.last.outcome = AbstractCheckContext.CheckOutcome.valueOf(rs.getString(2));
                return ret;
            }
        }
    }

    /** One stored result of a rule. */
    public static class CheckDataPoint {
        /**
         * The rule definition as stored with this result, parsed from rule_json.
         */
        public DataQualityRule check;
        public AbstractCheckContext.CheckOutcome outcome;
        public String message;
        public DataQualityRunOrigin runOrigin;
        public long time;
        /**
         * Copied from the requested partition, not read from the row.
         */
        public String partition;
    }

    /** Per rule (by id; only the rule of ruleId when given), its latest result on the partition. */
    public Map<String, CheckDataPoint> getLastChecksResultForPartition(String projectKey, String objectId, String partition, String ruleId) throws SQLException {
        Map<String, CheckDataPoint> ret = new LinkedHashMap<>();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT rule_id, rule_json, outcome, message, run_origin, time FROM data_quality_rule_results WHERE project_key = ? AND object_id = ? "
                + "AND partition_id = ? AND (? IS NULL OR rule_id = ?) ORDER BY time, id")) {
            ps.setString(1, projectKey);
            ps.setString(2, objectId);
            ps.setString(3, partition);
            ps.setString(4, ruleId);
            ps.setString(5, ruleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    CheckDataPoint p = new CheckDataPoint();
                    p.check = JSON.parse(rs.getString(2), DataQualityRule.class);
                    p.outcome = AbstractCheckContext.CheckOutcome.valueOf(rs.getString(3));
                    p.message = rs.getString(4);
                    p.runOrigin = rs.getString(5) == null ? null : JSON.parse(rs.getString(5), DataQualityRunOrigin.class);
                    p.time = rs.getLong(6);
                    p.partition = partition;
                    // Rows arrive oldest first, so each later result for a rule overwrites the
                    // earlier one, leaving the newest per rule.
                    ret.put(rs.getString(1), p);
                }
            }
        }
        return ret;
    }

    /** A page of the object's rule results, newest first, between the times (-1: no bound), of the filter's rules (null: all). */
    public List<UIRuleHistory.RuleHistoryPoint> getChecksWithFilter(String projectKey, String objectId,
            UIRuleHistory.PageFilters filters) throws SQLException {
        List<UIRuleHistory.RuleHistoryPoint> ret = new ArrayList<>();
        // A negative timestamp (-1) turns that bound off, which is why each bound is bound twice,
        // once for the test and once for the comparison.
        StringBuilder sql = new StringBuilder("SELECT rule_id, display_name, outcome, message, run_origin, time, partition_id FROM data_quality_rule_results "
                + "WHERE project_key = ? AND object_id = ? AND (? < 0 OR time >= ?) AND (? < 0 OR time <= ?)");
        if (filters.rules != null) {
            // An empty rule list adds "1 = 0", which matches nothing and gives an empty page,
            // instead of an invalid "IN ()". One placeholder is generated per rule.
            sql.append(filters.rules.isEmpty() ? " AND 1 = 0" : " AND rule_id IN (" + String.join(",", java.util.Collections.nCopies(filters.rules.size(), "?")) + ")");
        }
        // The id tie-break gives rows with equal times a fixed order, so consecutive pages neither
        // repeat nor skip them.
        sql.append(" ORDER BY time DESC, id DESC LIMIT ? OFFSET ?");
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(sql.toString())) {
            int i = 1;
            ps.setString(i++, projectKey);
            ps.setString(i++, objectId);
            ps.setLong(i++, filters.minTimestamp);
            ps.setLong(i++, filters.minTimestamp);
            ps.setLong(i++, filters.maxTimestamp);
            ps.setLong(i++, filters.maxTimestamp);
            // The rule values must be bound after the four time values and before LIMIT, matching
            // the placeholder order in the built SQL.
            if (filters.rules != null) {
                for (String r : filters.rules) ps.setString(i++, r);
            }
            ps.setInt(i++, filters.resultsPerPage);
            // The offset is computed as a long so large pages cannot overflow int. Pages count
            // from 0: page 2 at 50 per page gives OFFSET 100, the 101st to 150th newest rows.
            ps.setLong(i, (long) filters.page * filters.resultsPerPage);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UIRuleHistory.RuleHistoryPoint p = new UIRuleHistory.RuleHistoryPoint();
                    p.id = rs.getString(1);
                    p.displayName = rs.getString(2);
                    p.outcome = AbstractCheckContext.CheckOutcome.valueOf(rs.getString(3));
                    p.message = rs.getString(4);
                    // A null run_origin stays null; otherwise its JSON is parsed.
                    p.runOrigin = rs.getString(5) == null ? null : JSON.parse(rs.getString(5), DataQualityRunOrigin.class);
                    p.computationTime = rs.getLong(6);
                    p.partition = rs.getString(7);
                    ret.add(p);
                }
            }
        }
        return ret;
    }
}
