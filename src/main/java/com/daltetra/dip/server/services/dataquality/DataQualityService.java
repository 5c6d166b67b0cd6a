/*
 * Writes data-quality run results and status points to the jobs database, and reads back a
 * dataset's latest daily status. saveRun inserts one row per rule result, then optionally a
 * partition point and a dataset point, all on the one connection it opens. getDatasetStatusLast_NT
 * reads the dataset points back and folds them into the status of their last UTC day. Each public
 * method opens and closes its own connection, so calls share nothing but the database rows.
 */
package com.daltetra.dip.server.services.dataquality;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataquality.DataQualityDailyStatus;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.utils.JSON;

/**
 * Stores the results of data-quality rules in the jobs database, where the statuses and reports read them.
 */
@Service
public class DataQualityService {
    @Autowired private ReadOnlyJobsInternalDB jobsInternalDB;

    /** Stores the results of a run, and with the options the partition's and the dataset's new status. */
    public void saveRun(SerializedDataset sd, java.util.List<DataQualityRule> rules, AbstractCheckReport.DataQualityRulesComputationReport report,
            DataQualityRunOrigin origin, boolean saveResults, boolean updatePartitionStatus, boolean updateObjectStatus) throws SQLException {
        try (Connection c = jobsInternalDB.getConnection()) {
            if (saveResults) {
                // Rows are batched and sent by a single executeBatch, and an empty results list
                // sends an empty batch. The status points below are written whether or not results
                // are saved.
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO data_quality_rule_results (project_key, object_id, partition_id, rule_id, "
                        + "rule_json, display_name, time, outcome, message, run_origin) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    for (int i = 0; i < report.results.size(); i++) {
                        AbstractCheckReport.RuleResult r = report.results.get(i);
                        ps.setString(1, sd.projectKey);
                        ps.setString(2, sd.getId());
                        ps.setString(3, report.partition);
                        ps.setString(4, r.ruleId);
                        // A result is matched to its rule by id, not by position: the stored JSON
                        // is that of the first rule in rules whose id equals the result's ruleId.
                        // With no match, the value passed to JSON.json is null.
                        ps.setString(5, JSON.json(rules.stream().filter(x -> x.getId().equals(r.ruleId)).findFirst().orElse(null)));
                        ps.setString(6, r.name);
                        ps.setLong(7, report.time);
                        ps.setString(8, r.outcome.name());
                        ps.setString(9, r.message);
                        ps.setString(10, JSON.json(origin));
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
            // The partition point carries report.partition, while the dataset point passes null,
            // which makes insertPoint leave out the partition_id column.
            if (updatePartitionStatus) insertPoint(c, "data_quality_partition_points", sd, report.partition, report.time, report.outcome);
            if (updateObjectStatus) insertPoint(c, "data_quality_points", sd, null, report.time, report.outcome);
        }
    }

    private void insertPoint(Connection c, String table, SerializedDataset sd, String partition, long time, CheckOutcome outcome) throws SQLException {
        // The table name is put into the SQL text rather than bound, so callers pass one of their
        // fixed table names. The partition column appears only when a partition is given, as the
        // fifth parameter.
        String sql = partition == null ? "INSERT INTO " + table + " (project_key, object_id, time, outcome) VALUES (?, ?, ?, ?)"
                : "INSERT INTO " + table + " (project_key, object_id, time, outcome, partition_id) VALUES (?, ?, ?, ?, ?)";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, sd.projectKey);
            ps.setString(2, sd.getId());
            ps.setLong(3, time);
            ps.setString(4, outcome.name());
            if (partition != null) ps.setString(5, partition);
            ps.executeUpdate();
        }
    }

    /** Removes the rule results and statuses of one partition of the dataset. */
    public void deletePartitionHistory(SerializedDataset sd, String partitionId) throws SQLException {
        try (Connection c = jobsInternalDB.getConnection()) {
            // Each table is cleared for the partition by its own statement on the same connection.
            // Dataset-level points in data_quality_points are left as they are.
            for (String table : new String[] {"data_quality_rule_results", "data_quality_partition_points"}) {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE project_key = ? AND object_id = ? AND partition_id = ?")) {
                    ps.setString(1, sd.projectKey);
                    ps.setString(2, sd.getId());
                    ps.setString(3, partitionId);
                    ps.executeUpdate();
                }
            }
        }
    }

    /** The status of the dataset on the last day it had a run; null if it never had one. */
    public DataQualityDailyStatus getDatasetStatusLast_NT(SerializedDataset sd) throws SQLException {
        DataQualityDailyStatus ret = null;
        // The subquery finds the dataset's latest point time, and only points at most one day
        // (parameter 5, in ms) before it are read, ordered by time with id breaking ties. That
        // window always reaches back past UTC midnight of the latest point's day, so every point
        // of that day is read. With no points, MAX is NULL, no row matches and the method returns
        // null.
        try (Connection c = jobsInternalDB.getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT time, outcome FROM data_quality_points WHERE project_key = ? AND object_id = ? AND time >= "
                        + "(SELECT MAX(time) FROM data_quality_points WHERE project_key = ? AND object_id = ?) - ? ORDER BY time, id")) {
            ps.setString(1, sd.projectKey);
            ps.setString(2, sd.getId());
            ps.setString(3, sd.projectKey);
            ps.setString(4, sd.getId());
            ps.setLong(5, 24L * 3600 * 1000);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long time = rs.getLong(1);
                    // Truncates the time to its UTC midnight in ms, the same computation as
                    // DataQualitySummaryService.computeDay.
                    long day = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
                    CheckOutcome outcome = CheckOutcome.valueOf(rs.getString(2));
                    // A new day replaces the status, so only the last day read survives. Example:
                    // points at 23:00 on day D-1 and at 01:00 and 02:00 on day D give a status for
                    // D. Its outcome folds both D outcomes with worst, and its lastOutcome and
                    // lastRunTime are those of the 02:00 point.
                    if (ret == null || ret.day != day) {
                        ret = new DataQualityDailyStatus();
                        ret.day = day;
                        ret.outcome = outcome;
                    } else {
                        ret.outcome = ret.outcome.worst(outcome);
                    }
                    ret.lastOutcome = outcome;
                    ret.lastRunTime = time;
                }
            }
        }
        return ret;
    }
}
