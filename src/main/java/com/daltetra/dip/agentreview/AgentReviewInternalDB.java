/*
 * Stores every agent-review object as a JSON row in one H2 table keyed by kind and id. The
 * project, review, run and result ids are kept in columns so that related rows can be found or
 * deleted together. A database-wide sequence numbers each row at insert, and every read orders by
 * it, so lists come back in creation order. Each call takes and closes its own connection, except
 * stream, which keeps its connection open until the caller closes the stream.
 */
package com.daltetra.dip.agentreview;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.H2InternalDB;

/**
 * The tests, runs, results, human reviews and trait overrides of agent reviews, in the internal database
 * {@code agent-reviews}: one row per object, by kind, its content as JSON, in the order of creation.
 */
@Service
public class AgentReviewInternalDB extends H2InternalDB {
    /**
     * The only column names allowed into the SQL text of stream and deleteAll, which splice the
     * name in rather than binding it.
     */
    private static final Set<String> FILTER_COLUMNS = Set.of("review_id", "run_id", "result_id");

    public AgentReviewInternalDB() {
        super("agent-reviews");
    }

    @Override
    protected String[] schema() {
        // The key is kind and id alone, so two objects of one kind cannot share an id even in
        // different projects. The index covers lookups by project, review and kind.
        return new String[] {
            "CREATE SEQUENCE IF NOT EXISTS agent_review_seq",
            "CREATE TABLE IF NOT EXISTS agent_review_objects (kind VARCHAR(32) NOT NULL, id VARCHAR(64) NOT NULL, "
                + "project_key VARCHAR(255) NOT NULL, review_id VARCHAR(255), run_id VARCHAR(64), result_id VARCHAR(64), "
                + "seq BIGINT NOT NULL, data CLOB NOT NULL, PRIMARY KEY (kind, id))",
            "CREATE INDEX IF NOT EXISTS agent_review_objects_review ON agent_review_objects (project_key, review_id, kind)"
        };
    }

    /** Replaces the object's data, or adds it last. */
    public void save(String kind, String id, String projectKey, String reviewId, String runId, String resultId, String data) throws SQLException {
        try (Connection c = getConnection()) {
            // Updating first means a later save changes only data. The review, run and result
            // columns and seq keep their first values, so an object keeps its place in the order.
            try (PreparedStatement ps = c.prepareStatement("UPDATE agent_review_objects SET data = ? WHERE kind = ? AND id = ? AND project_key = ?")) {
                ps.setString(1, data);
                ps.setString(2, kind);
                ps.setString(3, id);
                ps.setString(4, projectKey);
                if (ps.executeUpdate() > 0) return;
            }
            // NEXT VALUE FOR places the new row after all earlier rows of every kind.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO agent_review_objects (kind, id, project_key, review_id, run_id, result_id, seq, data) "
                    + "VALUES (?, ?, ?, ?, ?, ?, NEXT VALUE FOR agent_review_seq, ?)")) {
                ps.setString(1, kind);
                ps.setString(2, id);
                ps.setString(3, projectKey);
                ps.setString(4, reviewId);
                ps.setString(5, runId);
                ps.setString(6, resultId);
                ps.setString(7, data);
                ps.executeUpdate();
            }
        }
    }

    /** The object's JSON, or null. */
    public String get(String kind, String projectKey, String id) throws SQLException {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT data FROM agent_review_objects WHERE kind = ? AND project_key = ? AND id = ?")) {
            ps.setString(1, kind);
            ps.setString(2, projectKey);
            ps.setString(3, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** The JSON of the objects of the kind whose columns have the values ({@code column, value, ...}). */
    public List<String> list(String kind, String projectKey, String... filters) throws SQLException {
        try (Stream<String> s = stream(kind, projectKey, filters)) {
            // The stream is drained inside try-with-resources, so the connection is closed once
            // all rows are read. The rows are copied into a mutable ArrayList.
            return new ArrayList<>(s.toList());
        }
    }

    /** As {@link #list}, read as the stream is consumed; closing the stream frees the connection. */
    public Stream<String> stream(String kind, String projectKey, String... filters) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT data FROM agent_review_objects WHERE kind = ? AND project_key = ?");
        // Filters come in pairs, column then value, so the array must have an even length. For
        // example, review_id, r1, run_id, u1 adds two conditions.
        for (int i = 0; i < filters.length; i += 2) {
            if (!FILTER_COLUMNS.contains(filters[i])) throw new IllegalArgumentException("Not a filter column: " + filters[i]);
            sql.append(" AND ").append(filters[i]).append(" = ?");
        }
        // The connection is deliberately not in try-with-resources. On success it must stay open
        // for the lazy rows and is closed by the stream's close handler; on failure the catch
        // below closes it.
        Connection c = getConnection();
        try {
            PreparedStatement ps = c.prepareStatement(sql.append(" ORDER BY seq").toString());
            ps.setString(1, kind);
            ps.setString(2, projectKey);
            // Parameters 1 and 2 are fixed, so the pair starting at index i binds to 3 + i / 2.
            // For example, i = 2 binds parameter 4.
            for (int i = 0; i < filters.length; i += 2) ps.setString(3 + i / 2, filters[i + 1]);
            ResultSet rs = ps.executeQuery();
            // Each tryAdvance reads one row from the open result set. The size is unknown, hence
            // Long.MAX_VALUE.
            Spliterator<String> rows = new Spliterators.AbstractSpliterator<>(Long.MAX_VALUE, Spliterator.ORDERED) {
                @Override
                public boolean tryAdvance(Consumer<? super String> action) {
                    try {
                        if (!rs.next()) return false;
                        action.accept(rs.getString(1));
                        return true;
                    } catch (SQLException e) {
                        // A Consumer-driven read cannot throw SQLException, so a read error
                        // surfaces as an unchecked exception.
                        throw new IllegalStateException("Could not read agent review objects", e);
                    }
                }
            };
            // The stream is sequential, because one result set is read by one consumer. Closing
            // the connection on stream close also releases its statement and result set.
            return StreamSupport.stream(rows, false).onClose(() -> {
                try {
                    c.close();
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (SQLException | RuntimeException e) {
            c.close();
            throw e;
        }
    }

    /** Whether the object was there. */
    public boolean delete(String kind, String projectKey, String id) throws SQLException {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "DELETE FROM agent_review_objects WHERE kind = ? AND project_key = ? AND id = ?")) {
            ps.setString(1, kind);
            ps.setString(2, projectKey);
            ps.setString(3, id);
            // At most one row can match, since kind and id form the key. Callers turn false into
            // not found.
            return ps.executeUpdate() > 0;
        }
    }

    /** Removes the objects of every kind whose column has the value. */
    public void deleteAll(String projectKey, String column, String value) throws SQLException {
        if (!FILTER_COLUMNS.contains(column)) throw new IllegalArgumentException("Not a filter column: " + column);
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "DELETE FROM agent_review_objects WHERE project_key = ? AND " + column + " = ?")) {
            ps.setString(1, projectKey);
            ps.setString(2, value);
            ps.executeUpdate();
        }
    }
}
