/*
 * Stores timeline items in one table of the internal database named timelines and answers the
 * queries the timeline service needs. Each query opens its own connection and statement from the
 * parent class and closes them before returning, so no state is kept between calls. Reads sort by
 * time and then by the generated id, so items written in the same millisecond keep their insertion
 * order. readItem maps the shared six-column select list onto TimelineItem.
 */
package com.daltetra.dip.timelines;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.H2InternalDB;
import com.daltetra.dip.server.services.ITaggingService;

/**
 * The timeline of changes to projects and their objects, in the internal database {@code timelines}.
 */
@Service
public class TimelinesInternalDB extends H2InternalDB {
    public TimelinesInternalDB() {
        super("timelines");
    }

    @Override
    protected String[] schema() {
        // Both statements use IF NOT EXISTS, so running the schema on an existing database changes
        // nothing. The index on (project_key, time) serves the per-project filters and the time
        // ordering.
        return new String[] {
            "CREATE TABLE IF NOT EXISTS timeline_items (id BIGINT AUTO_INCREMENT PRIMARY KEY, project_key VARCHAR(255) NOT NULL, "
                + "time BIGINT NOT NULL, user_login VARCHAR(255), action VARCHAR(64) NOT NULL, object_type VARCHAR(64), "
                + "object_id VARCHAR(255), details VARCHAR(4096))",
            "CREATE INDEX IF NOT EXISTS timeline_items_project ON timeline_items(project_key, time)"
        };
    }

    public void addItem(String projectKey, TimelineItem item) throws SQLException {
        // Object type, id, user and details may be null. A null action breaks its NOT NULL column
        // and makes the insert fail with SQLException. Details longer than 4096 characters are
        // rejected by the database the same way.
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO timeline_items(project_key, time, user_login, action, object_type, object_id, details) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, projectKey);
            ps.setLong(2, item.time);
            ps.setString(3, item.user);
            ps.setString(4, item.action);
            ps.setString(5, item.objectType);
            ps.setString(6, item.objectId);
            ps.setString(7, item.details);
            ps.executeUpdate();
        }
    }

    /** The project's items, newest first. */
    public List<TimelineItem> getProjectItems(String projectKey, int offset, int limit) throws SQLException {
        List<TimelineItem> ret = new ArrayList<>();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT time, user_login, action, object_type, object_id, details FROM timeline_items WHERE project_key = ? "
                    + "ORDER BY time DESC, id DESC LIMIT ? OFFSET ?")) {
            ps.setString(1, projectKey);
            // Limit is bound before offset to match the order of the SQL; offset 20 with limit 10
            // returns the 21st to 30th newest items.
            ps.setInt(2, limit);
            ps.setInt(3, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ret.add(readItem(rs));
            }
        }
        return ret;
    }

    /** The items about one object of the project, newest first. */
    public List<TimelineItem> getObjectItems(String projectKey, ITaggingService.TaggableType objectType, String objectId, int offset, int limit) throws SQLException {
        List<TimelineItem> ret = new ArrayList<>();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT time, user_login, action, object_type, object_id, details FROM timeline_items WHERE project_key = ? AND object_type = ? "
                    + "AND object_id = ? ORDER BY time DESC, id DESC LIMIT ? OFFSET ?")) {
            ps.setString(1, projectKey);
            // Object types are stored and matched as the enum constant's name. A null objectType
            // throws NullPointerException here, before any query runs.
            ps.setString(2, objectType.name());
            ps.setString(3, objectId);
            ps.setInt(4, limit);
            ps.setInt(5, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ret.add(readItem(rs));
            }
        }
        return ret;
    }

    public void deleteProjectItems(String projectKey) throws SQLException {
        // Delegates to the parent class's per-project delete on the timeline_items table.
        deleteProjectRows(projectKey, "timeline_items");
    }

    /** The logins of the users who acted on the object, in the order of their first action. */
    public List<String> getContributorsForObject(ITaggingService.TaggableType objectType, String projectKey, String objectId) throws IOException {
        List<String> ret = new ArrayList<>();
        // Grouping by login and ordering by MIN(time) yields each user once, placed by their
        // earliest item: rows bob at 5, ann at 7 and bob at 9 give [bob, ann]. Rows with no login
        // are left out.
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT user_login FROM timeline_items WHERE project_key = ? AND object_type = ? AND object_id = ? AND user_login IS NOT NULL "
                    + "GROUP BY user_login ORDER BY MIN(time)")) {
            ps.setString(1, projectKey);
            ps.setString(2, objectType.name());
            ps.setString(3, objectId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ret.add(rs.getString(1));
            }
        } catch (SQLException e) {
            // Unlike the other queries, this one wraps SQL failures into IOException, naming the
            // object in the message.
            throw new IOException("Cannot read the contributors of " + objectType + " " + projectKey + "." + objectId, e);
        }
        return ret;
    }

    /** The logins of the users who acted in the project, in the order of their first action. */
    public List<String> getContributorsForProject(String projectKey) throws SQLException {
        List<String> ret = new ArrayList<>();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT user_login FROM timeline_items WHERE project_key = ? AND user_login IS NOT NULL GROUP BY user_login ORDER BY MIN(time)")) {
            ps.setString(1, projectKey);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ret.add(rs.getString(1));
            }
        }
        return ret;
    }

    /** The first item about the object, or null. */
    public TimelineItem getFirstObjectItem(String projectKey, ITaggingService.TaggableType objectType, String objectId) throws SQLException {
        // Ascending time then id with LIMIT 1 gives the earliest item, and on a time tie the first
        // one inserted. An object with no rows gives null.
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT time, user_login, action, object_type, object_id, details FROM timeline_items WHERE project_key = ? AND object_type = ? "
                    + "AND object_id = ? ORDER BY time, id LIMIT 1")) {
            ps.setString(1, projectKey);
            ps.setString(2, objectType.name());
            ps.setString(3, objectId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? readItem(rs) : null;
            }
        }
    }

    /** The project's items about an object, oldest first. */
    public List<TimelineItem> getObjectItemsOldestFirst(String projectKey) throws SQLException {
        List<TimelineItem> ret = new ArrayList<>();
        // Reads every object row of the project in one unpaged pass, oldest first, leaving out
        // rows with no object type or id; the service folds these rows into per-object summaries.
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT time, user_login, action, object_type, object_id, details FROM timeline_items WHERE project_key = ? "
                    + "AND object_type IS NOT NULL AND object_id IS NOT NULL ORDER BY time, id")) {
            ps.setString(1, projectKey);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ret.add(readItem(rs));
            }
        }
        return ret;
    }

    /**
     * Column positions follow the shared select list: time, user_login, action, object_type,
     * object_id, details. Every query reading items must keep that order.
     */
    private static TimelineItem readItem(ResultSet rs) throws SQLException {
        TimelineItem i = new TimelineItem();
        i.time = rs.getLong(1);
        i.user = rs.getString(2);
        i.action = rs.getString(3);
        i.objectType = rs.getString(4);
        i.objectId = rs.getString(5);
        i.details = rs.getString(6);
        return i;
    }
}
