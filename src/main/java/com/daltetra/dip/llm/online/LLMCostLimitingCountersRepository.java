/*
 * Stores and sums LLM cost-limiting counters in an internal H2 database. Each row records one
 * quota hit: its cost, and whether the query was blocked. Before a query is sent, countIfBlocked()
 * checks every quota that covers the connection and logs a blocked row for each quota already at
 * its limit; after a query is sent, countAllowed() logs its cost against the same quotas. The
 * quota list is read from the general settings on each call, while the totals come only from the
 * rows stored here. A change to the settings therefore applies at once, and past costs stay
 * counted until clearAllCounters() deletes them.
 */
package com.daltetra.dip.llm.online;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.H2InternalDB;

/**
 * The cost-limiting counters of LLM queries, in the internal database {@code llm-cost-limiting}: one
 * row a query counted against a quota (its cost, and whether the quota blocked it). The quotas are
 * {@code generativeAISettings.costLimitingQuotas} of the general settings; the LLM clients record each query.
 */
@Service
public class LLMCostLimitingCountersRepository extends H2InternalDB {
    public LLMCostLimitingCountersRepository() {
        super("llm-cost-limiting");
    }

    /** What a quota counted: the cost of the queries it let through, and how many it let through or blocked. */
    public static class AggregatedDataWithDetails {
        /**
         * Quota id, the key the rows are grouped by.
         */
        public String id;
        /**
         * Name of the quota as stored in its rows.
         */
        public String name;
        /**
         * Total cost of the queries that were let through; blocked queries add nothing.
         */
        public double accruedCost;
        public int allowedQueries;
        public int blockedQueries;
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE IF NOT EXISTS llm_cost_limiting_counters (quota_id VARCHAR(255) NOT NULL, quota_name VARCHAR(255), "
                + "cost DOUBLE NOT NULL, blocked BOOLEAN NOT NULL, recorded_on BIGINT NOT NULL)"
        };
    }

    /** The counters of each quota that counted queries, by quota id. */
    public List<AggregatedDataWithDetails> getAggregatedDataFromAvailableQuotas() throws SQLException {
        List<AggregatedDataWithDetails> ret = new ArrayList<>();
        // Blocked rows add no cost and count only as blocked. For example, rows (q1, 2.0,
        // allowed), (q1, 3.0, allowed) and (q1, 0, blocked) give a cost of 5.0, 2 allowed and 1
        // blocked. MAX picks a single name when a quota's rows carry more than one.
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT quota_id, MAX(quota_name), SUM(CASE WHEN blocked THEN 0 ELSE cost END), SUM(CASE WHEN blocked THEN 0 ELSE 1 END), "
                    + "SUM(CASE WHEN blocked THEN 1 ELSE 0 END) FROM llm_cost_limiting_counters GROUP BY quota_id ORDER BY quota_id");
             ResultSet rs = ps.executeQuery()) {
            // Only quotas with at least one row show up; a quota that is configured but has never
            // counted anything is absent.
            while (rs.next()) {
                AggregatedDataWithDetails d = new AggregatedDataWithDetails();
                d.id = rs.getString(1);
                d.name = rs.getString(2);
                d.accruedCost = rs.getDouble(3);
                d.allowedQueries = rs.getInt(4);
                d.blockedQueries = rs.getInt(5);
                ret.add(d);
            }
        }
        return ret;
    }

    /** The same counters, by quota id. */
    public Map<String, AggregatedDataWithDetails> getAllAggregatedData(boolean withDetails) throws SQLException {
        Map<String, AggregatedDataWithDetails> ret = new LinkedHashMap<>();
        // The map is built from the list above, which is sorted by quota id, and LinkedHashMap
        // keeps that order.
        for (AggregatedDataWithDetails d : getAggregatedDataFromAvailableQuotas()) ret.put(d.id, d);
        return ret;
    }

    /** The quotas of the general settings that cover the connection (null: the provider of the general settings). */
    static List<GeneralSettingsDAO.LLMCostLimitingQuota> getQuotasCovering(String connection) {
        // A quota whose connections list is null or empty covers every connection, including the
        // null connection of the general-settings provider.
        return ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.costLimitingQuotas.stream()
                .filter(q -> q.connections == null || q.connections.isEmpty() || q.connections.contains(connection)).collect(Collectors.toList());
    }

    /** Counts a query of the connection as blocked by each quota covering it that has reached its limit; why it is blocked, null if it is not. */
    public String countIfBlocked(String connection) {
        List<String> reached = new ArrayList<>();
        // Each quota is checked separately, so one query can be blocked by several quotas and
        // logged once under each.
        for (GeneralSettingsDAO.LLMCostLimitingQuota q : getQuotasCovering(connection)) {
            try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                    "SELECT COALESCE(SUM(cost), 0) FROM llm_cost_limiting_counters WHERE quota_id = ? AND NOT blocked")) {
                ps.setString(1, q.id);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    // The limit counts as reached when the total is at or above it. With a limit
                    // of 10, totals of 10.0 and 12.5 block, while 9.5 does not.
                    if (rs.getDouble(1) < q.costLimit) continue;
                }
            } catch (SQLException e) {
                // Database errors become unchecked exceptions, so the query stops rather than
                // slipping past the quota.
                throw new IllegalStateException("Cannot read LLM cost-limiting counters", e);
            }
            // The blocked row is stored with a cost of 0, so blocked queries never add to the
            // quota's total.
            count(q, 0, true);
            reached.add(q.name);
        }
        // Returns null when no quota blocks; otherwise the message names every quota that blocked,
        // in the order the settings list them.
        return reached.isEmpty() ? null : "LLM cost limit reached, query not sent (quotas: " + String.join(", ", reached) + ")";
    }

    /** Counts the cost of a query of the connection against each quota covering it. */
    public void countAllowed(String connection, double cost) {
        // Adds one allowed row for each covering quota, even when the cost is 0, so allowedQueries
        // still counts the query.
        for (GeneralSettingsDAO.LLMCostLimitingQuota q : getQuotasCovering(connection)) count(q, cost, false);
    }

    private void count(GeneralSettingsDAO.LLMCostLimitingQuota q, double cost, boolean blocked) {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO llm_cost_limiting_counters (quota_id, quota_name, cost, blocked, recorded_on) VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, q.id);
            ps.setString(2, q.name);
            ps.setDouble(3, cost);
            ps.setBoolean(4, blocked);
            // Timestamp in epoch milliseconds.
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot write LLM cost-limiting counters", e);
        }
    }

    public void clearAllCounters() throws SQLException {
        // Empties the table for every quota, so every total goes back to 0 and countIfBlocked lets
        // queries through again.
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement("DELETE FROM llm_cost_limiting_counters")) {
            ps.executeUpdate();
        }
    }
}
