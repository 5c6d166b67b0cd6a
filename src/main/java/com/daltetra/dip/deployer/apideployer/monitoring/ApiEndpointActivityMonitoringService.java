/*
 * Parses pushed Graphite plaintext payloads into points and upserts them into an embedded H2 table
 * keyed by metric path and timestamp. It reads them back grouped per metric. Saving validates
 * every line before the connection is opened, so a bad line anywhere rejects the payload before
 * any row is written. Timestamps arrive in seconds and are stored in milliseconds. The fromMs
 * bound of getActivityMetrics_NT and MetricPoint.time are therefore both in milliseconds.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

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
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

/**
 * The activity of API endpoints (requests, errors, timings) that API nodes push in the Graphite
 * plaintext format, one {@code <metric path> <value> <unix seconds>} line per point; kept in the
 * internal database {@code api-endpoint-activity}.
 */
@Service
public class ApiEndpointActivityMonitoringService extends H2InternalDB {
    static DKULogger logger = DKULogger.getLogger("dku.apideployer.monitoring");

    public ApiEndpointActivityMonitoringService() {
        super("api-endpoint-activity");
    }

    /**
     * One stored point as read back: time in epoch milliseconds, as stored by the save method.
     */
    public static class MetricPoint {
        public long time;
        public double value;

        MetricPoint(long time, double value) {
            this.time = time;
            this.value = value;
        }
    }

    @Override
    protected String[] schema() {
        // The (metric, ts) primary key is what lets the MERGE below overwrite a repeated point
        // instead of failing on a duplicate.
        return new String[] {
            "CREATE TABLE IF NOT EXISTS endpoint_activity (metric VARCHAR(1024) NOT NULL, ts BIGINT NOT NULL, metric_value DOUBLE NOT NULL, "
                + "pushed_by VARCHAR(255), PRIMARY KEY (metric, ts))"
        };
    }

    /** Stores the points of the payload; a point already known for the metric and time is replaced. Fails on a malformed line, storing none. */
    public void saveGraphitePayloadFromPush_NT(AuthCtx pusher, String graphitePayload) {
        // Lines are collected as raw string triples; they are parsed a second time when bound,
        // after all of them proved valid.
        List<String[]> points = new ArrayList<>();
        for (String line : graphitePayload.split("\n")) {
            if (line.isBlank()) continue;
            // Splits on any run of whitespace after trimming, so "a.b   5  60" gives the three
            // parts "a.b", "5" and "60".
            String[] parts = line.trim().split("\\s+");
            if (parts.length != 3) throw ErrorContext.iaef("Invalid Graphite line, expected '<path> <value> <timestamp>': %s", line);
            try {
                // Parsing here is only a check; the results are thrown away.
                Double.parseDouble(parts[1]);
                Long.parseLong(parts[2]);
            } catch (NumberFormatException e) {
                throw ErrorContext.iaef("Invalid value or timestamp in Graphite line: %s", line);
            }
            points.add(parts);
        }
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "MERGE INTO endpoint_activity (metric, ts, metric_value, pushed_by) KEY (metric, ts) VALUES (?, ?, ?, ?)")) {
            for (String[] p : points) {
                ps.setString(1, p[0]);
                // Seconds to milliseconds: a Graphite timestamp of 60 is stored as ts 60000.
                ps.setLong(2, Long.parseLong(p[2]) * 1000);
                ps.setDouble(3, Double.parseDouble(p[1]));
                // An anonymous push stores a null pushed_by, which the column allows.
                ps.setString(4, pusher == null ? null : pusher.getIdentifier());
                ps.addBatch();
            }
            // All points go to the database in one batch; an empty payload yields an empty batch
            // and a log of 0 points.
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot store pushed endpoint activity", e);
        }
        logger.infoV("Stored %d endpoint activity points pushed by %s", points.size(), pusher);
    }

    /** The points of the metrics whose path starts with the prefix, from the time (ms) on, by metric and time. */
    public Map<String, List<MetricPoint>> getActivityMetrics_NT(String metricPrefix, long fromMs) throws SQLException {
        Map<String, List<MetricPoint>> ret = new LinkedHashMap<>();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT metric, ts, metric_value FROM endpoint_activity WHERE LEFT(metric, ?) = ? AND ts >= ? ORDER BY metric, ts")) {
            // Prefix matching compares the first n characters to the prefix: for prefix "svc.ep"
            // (6 characters) it keeps "svc.ep.requests" but not "svc.e".
            ps.setInt(1, metricPrefix.length());
            ps.setString(2, metricPrefix);
            ps.setLong(3, fromMs);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The LinkedHashMap keeps the ORDER BY order, so metrics come out sorted by
                    // path and each list is in ascending time.
                    ret.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(new MetricPoint(rs.getLong(2), rs.getDouble(3)));
                }
            }
        }
        return ret;
    }
}
