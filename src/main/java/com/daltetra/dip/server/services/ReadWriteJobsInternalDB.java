/*
 * Stores jobs' statuses, the objects they build, scenario runs, step runs, trigger fires and flow
 * object events in the jobs database, adding the jobs and flow_object_events tables to the read
 * side's schema. Each method opens its own connection and statement and closes both before
 * returning, so calls share no state beyond the database rows. tryRegisterFlowObjectEvent is the
 * one composite path: it appends to the step run's report, inserts an event row, then, for a job's
 * successful build, calls addObjectBuild. deleteForProject extends the read side's cleanup to the
 * two tables added here.
 */
package com.daltetra.dip.server.services;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

/**
 * The jobs database with what jobs write: each job's status, and the builds of the objects they make.
 * The one bean of the jobs database, also where its read side is asked for.
 */
@Service
@Primary
public class ReadWriteJobsInternalDB extends ReadOnlyJobsInternalDB {
    /**
     * Only tryRegisterFlowObjectEvent logs here, for the SQL failures it catches instead of
     * throwing.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.jobs.db");

    @Override
    protected String[] schema() {
        // The read side's statements run first, then these; every one is CREATE ... IF NOT EXISTS,
        // so the whole list can be run again on an existing database without error.
        return Stream.concat(Arrays.stream(super.schema()), Stream.of(
            "CREATE TABLE IF NOT EXISTS jobs (project_key VARCHAR(255) NOT NULL, job_id VARCHAR(255) NOT NULL, initiation_time BIGINT NOT NULL, "
                + "state VARCHAR(16) NOT NULL, status_json CLOB NOT NULL, PRIMARY KEY (project_key, job_id))",
            "CREATE INDEX IF NOT EXISTS jobs_time ON jobs(project_key, initiation_time)",
            "CREATE TABLE IF NOT EXISTS flow_object_events (project_key VARCHAR(255) NOT NULL, object_id VARCHAR(255) NOT NULL, "
                + "partition_id VARCHAR(255), job_id VARCHAR(255), run_id VARCHAR(255), event_time BIGINT NOT NULL, item_json CLOB NOT NULL)"
        )).toArray(String[]::new);
    }

    /** Stores the job's status, replacing the one stored before. */
    public void saveJobStatus(EnhancedSerializedJobStatus status) throws SQLException {
        // MERGE ... KEY (project_key, job_id) updates the row with that key or inserts one, so
        // saving the same job again replaces its status rather than adding a row.
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "MERGE INTO jobs (project_key, job_id, initiation_time, state, status_json) KEY (project_key, job_id) VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, status.def.projectKey);
            ps.setString(2, status.def.id);
            ps.setLong(3, status.def.initiationTimestamp);
            // The state column holds the enum's name next to the full JSON, and the column is at
            // most 16 characters wide.
            ps.setString(4, status.state.name());
            ps.setString(5, JSON.json(status));
            ps.executeUpdate();
        }
    }

    /** The job's stored status, or null if there is no such job. */
    public EnhancedSerializedJobStatus getJobStatusOrNull(String projectKey, String jobId) throws SQLException {
        // project_key and job_id form the primary key, so at most one row comes back and a single
        // rs.next() is enough.
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement("SELECT status_json FROM jobs WHERE project_key = ? AND job_id = ?")) {
            ps.setString(1, projectKey);
            ps.setString(2, jobId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? JSON.parse(rs.getString(1), EnhancedSerializedJobStatus.class) : null;
            }
        }
    }

    /** The project's latest jobs, newest first. */
    public List<FlowExecutionService2.JobSummary> getLastJobs_NT(String projectKey, int limit) throws SQLException {
        List<FlowExecutionService2.JobSummary> ret = new ArrayList<>();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT status_json FROM jobs WHERE project_key = ? ORDER BY initiation_time DESC, job_id DESC LIMIT ?")) {
            ps.setString(1, projectKey);
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ret.add(new FlowExecutionService2.JobSummary(JSON.parse(rs.getString(1), EnhancedSerializedJobStatus.class)));
            }
        }
        return ret;
    }

    /** Records that the job built the object. */
    public void addObjectBuild(String projectKey, String objectId, String objectType, String jobId, long start, long end) throws SQLException {
        // Unlike the job status, this is a plain INSERT: each call adds a new row or throws, and
        // it never replaces an earlier build of the object.
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO object_builds (project_key, object_id, object_type, job_id, build_start_time, build_end_time) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, projectKey);
            ps.setString(2, objectId);
            ps.setString(3, objectType);
            ps.setString(4, jobId);
            ps.setLong(5, start);
            ps.setLong(6, end);
            ps.executeUpdate();
        }
    }


    /** Moves the project's data-quality results (of one object when given) by {@code by} ms. */
    public void shiftAllDQTimestamps(String projectKey, String objectId, long by) throws SQLException {
        // The three data-quality tables are named here and left to shiftProjectTimes, with the
        // same project, optional object and offset for each.
        shiftProjectTimes(projectKey, objectId, by, "data_quality_points", "data_quality_partition_points", "data_quality_rule_results");
    }

    /** Moves the project's metric values (of one object when given), kept in the metrics database, by {@code by} ms. */
    public void shiftAllMetricsTimestamps(String projectKey, String objectId, long by) throws SQLException {
        // Metric values are not in this database, so the metrics bean is looked up on every call
        // and the shift is handed to it unchanged.
        SpringUtils.getBean(MetricsService.class).shiftAllTimestamps_NT(projectKey, objectId, by);
    }

    /** Stores the scenario run, replacing the one stored before. */
    public void saveScenarioRun(ScenarioRun run) throws SQLException {
        // Keyed on run_id alone: saving the run again as it progresses overwrites its times,
        // outcome and JSON.
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "MERGE INTO scenario_runs (run_id, project_key, scenario_id, start_time, end_time, outcome, run_json) KEY (run_id) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, run.runId);
            ps.setString(2, run.projectKey);
            ps.setString(3, run.scenarioId);
            ps.setLong(4, run.start);
            ps.setLong(5, run.end);
            ps.setString(6, run.outcome);
            ps.setString(7, JSON.json(run));
            ps.executeUpdate();
        }
    }

    /** Stores the step run, replacing the one stored before. */
    public void saveStepRun(StepRun stepRun) throws SQLException {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "MERGE INTO scenario_step_runs (project_key, scenario_id, run_id, step_index, step_run_json) KEY (run_id, step_index) VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, stepRun.projectKey);
            ps.setString(2, stepRun.scenarioId);
            ps.setString(3, stepRun.runId);
            ps.setInt(4, stepRun.stepIndex);
            ps.setString(5, JSON.json(stepRun));
            ps.executeUpdate();
        }
    }

    /** Stores the trigger fire and the run it started. */
    public void saveTriggerFire(TriggerFire fire, String runId) throws SQLException {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO scenario_trigger_fires (project_key, scenario_id, trigger_id, trigger_run_id, run_id, fire_json) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, fire.projectKey);
            ps.setString(2, fire.scenarioId);
            ps.setString(3, fire.triggerId);
            // The fire's own runId goes into trigger_run_id, while the runId argument goes into
            // run_id.
            ps.setString(4, fire.runId);
            ps.setString(5, runId);
            ps.setString(6, JSON.json(fire));
            ps.executeUpdate();
        }
    }

    /**
     * Records what a job or a scenario step did to a flow object (built it, bundled it, published or
     * deployed it): in the step run's report items, and as an event of the object. Never fails: a
     * failure is logged.
     */
    public void tryRegisterFlowObjectEvent(AnyLoc loc, String partitionId, JobContext jobContext, ScenarioRun scenarioRun, StepRun stepRun,
                                           ReportItem item) {
        // This is appended before the insert, so the step's report keeps the item even when the
        // database write fails.
        if (stepRun != null) stepRun.getAdditionalReportItems().add(item);
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO flow_object_events (project_key, object_id, partition_id, job_id, run_id, event_time, item_json) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, loc.getProjectKey());
            ps.setString(2, loc.getId());
            ps.setString(3, partitionId);
            // A null job context or scenario run leaves that column null, as for a scenario step
            // that is not a job.
            ps.setString(4, jobContext == null ? null : jobContext.jobId);
            ps.setString(5, scenarioRun == null ? null : scenarioRun.runId);
            // A zero end time means the item has not ended; the current time is used then, so
            // item.end = 0 gives now, and item.end = 5000 gives 5000.
            ps.setLong(6, item.end != 0 ? item.end : System.currentTimeMillis());
            ps.setString(7, JSON.json(item));
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.warn("Could not record an event of " + loc, e);
        }
        // A job's build that succeeded, with or without warnings, is the object's last build; a failed or
        // aborted one built nothing.
        if (jobContext == null || (item.outcome != ReportItem.Outcome.SUCCESS && item.outcome != ReportItem.Outcome.WARNING)) return;
        // A built dataset is recorded under the type "DATASET" whatever its item.type says; any
        // other item keeps its own type.
        String objectType = item instanceof ReportItem.BuiltDataset ? "DATASET" : item.type;
        try {
            // The item's start and end become the build's times.
            addObjectBuild(loc.getProjectKey(), loc.getId(), objectType, jobContext.jobId, item.start, item.end);
        } catch (SQLException e) {
            logger.warn("Could not record the build of " + loc + " (partition " + partitionId + ") by job " + jobContext.jobId, e);
        }
    }

    @Override
    public void deleteForProject(String projectKey) throws SQLException {
        // The read side's tables are cleared first, then the two tables this class adds.
        super.deleteForProject(projectKey);
        deleteProjectRows(projectKey, "jobs");
        deleteProjectRows(projectKey, "flow_object_events");
    }
}
