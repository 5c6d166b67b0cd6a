/*
 * Stores each discussion as one row of an H2 table, keyed by id, with its project, workspace and
 * discussed object beside the JSON data. The H2InternalDB base provides connections and takes the
 * statements from schema(). Each method opens its own connection and closes it before returning.
 * Reads hand back raw JSON strings and leave parsing to callers.
 */
package com.daltetra.dip.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Discussions on objects, in the internal database {@code discussions}: one row per discussion, its
 * content as JSON.
 */
@Service
public class DiscussionsInternalDB extends H2InternalDB {
    public DiscussionsInternalDB() {
        super("discussions");
    }

    @Override
    protected String[] schema() {
        // Both statements use IF NOT EXISTS, so running them on an existing database changes
        // nothing; the index covers the project, type and object columns that getForObject filters
        // on, but not the workspace.
        return new String[] {
            "CREATE TABLE IF NOT EXISTS discussions (id VARCHAR(64) NOT NULL PRIMARY KEY, project_key VARCHAR(255) NOT NULL, "
                + "workspace_key VARCHAR(255) NOT NULL, object_type VARCHAR(64) NOT NULL, object_id VARCHAR(255) NOT NULL, "
                + "last_reply_time BIGINT NOT NULL, data CLOB NOT NULL)",
            "CREATE INDEX IF NOT EXISTS discussions_object ON discussions (project_key, object_type, object_id)"
        };
    }

    /** The JSON of the object's discussions seen from the workspace ("" for the project), last replied first. */
    public List<String> getForObject(String projectKey, String workspaceKey, String objectType, String objectId) throws SQLException {
        // Empty when the object has no discussion in that workspace.
        List<String> ret = new ArrayList<>();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT data FROM discussions WHERE project_key = ? AND workspace_key = ? AND object_type = ? AND object_id = ? ORDER BY last_reply_time DESC")) {
            ps.setString(1, projectKey);
            ps.setString(2, workspaceKey);
            ps.setString(3, objectType);
            ps.setString(4, objectId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ret.add(rs.getString(1));
            }
        }
        return ret;
    }

    /** The discussion's JSON, or null. */
    public String get(String projectKey, String workspaceKey, String id) throws SQLException {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT data FROM discussions WHERE id = ? AND project_key = ? AND workspace_key = ?")) {
            // The id alone is the primary key; also matching project and workspace gives null for
            // a discussion of another project or workspace.
            ps.setString(1, id);
            ps.setString(2, projectKey);
            ps.setString(3, workspaceKey);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public void save(String id, String projectKey, String workspaceKey, String objectType, String objectId, long lastReplyTime, String data) throws SQLException {
        // MERGE with KEY (id) inserts a new row or replaces every column of the row with that id,
        // so one call serves both creation and update.
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "MERGE INTO discussions (id, project_key, workspace_key, object_type, object_id, last_reply_time, data) KEY (id) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, projectKey);
            ps.setString(3, workspaceKey);
            ps.setString(4, objectType);
            ps.setString(5, objectId);
            // last_reply_time is the column that getForObject and getAll sort on.
            ps.setLong(6, lastReplyTime);
            ps.setString(7, data);
            ps.executeUpdate();
        }
    }

    /** The JSON of every discussion, last replied first. */
    public List<String> getAll() throws SQLException {
        List<String> ret = new ArrayList<>();
        // Reads every row into memory at once.
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement("SELECT data FROM discussions ORDER BY last_reply_time DESC");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) ret.add(rs.getString(1));
        }
        return ret;
    }
}
