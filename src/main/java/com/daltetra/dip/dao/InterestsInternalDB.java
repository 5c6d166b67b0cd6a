/*
 * Stores each user's starred and watching flags per object in the H2 database "interests", with
 * one row per user, object type, project and object. getInterest gathers all users' rows for one
 * object into counts plus the asking user's own flags. addWatchIfNoInterest inserts a watch only
 * when the user has no row yet, and deleteForProject clears a whole project.
 */
package com.daltetra.dip.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Service;

/**
 * Users' interest in objects (starred, watched), in the internal database {@code interests}.
 */
@Service
public class InterestsInternalDB extends H2InternalDB {
    public InterestsInternalDB() {
        super("interests");
    }

    /** How many users starred and watch the object, and whether the asking user does. */
    public static class Interest {
        public int nbStarred;
        public int nbWatching;
        public boolean starred;
        public boolean watching;
    }

    @Override
    protected String[] schema() {
        // The primary key allows at most one row per user and object, so a user's starred and
        // watching state always lives in a single row.
        return new String[] {
            "CREATE TABLE IF NOT EXISTS interests (user_login VARCHAR(255) NOT NULL, object_type VARCHAR(64) NOT NULL, "
                + "project_key VARCHAR(255) NOT NULL, object_id VARCHAR(255) NOT NULL, starred BOOLEAN NOT NULL, watching BOOLEAN NOT NULL, "
                + "PRIMARY KEY (user_login, object_type, project_key, object_id))"
        };
    }

    /**
     * Reads every user's row for the object and counts them. For rows (alice, starred, not
     * watching) and (bob, starred, watching) with user bob, the result is nbStarred 2, nbWatching
     * 1, starred true, watching true.
     */
    public Interest getInterest(String user, String objectType, String projectKey, String objectId) throws SQLException {
        Interest ret = new Interest();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT user_login, starred, watching FROM interests WHERE object_type = ? AND project_key = ? AND object_id = ?")) {
            ps.setString(1, objectType);
            ps.setString(2, projectKey);
            ps.setString(3, objectId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The login column is NOT NULL, so equals is never called on null; a null user
                    // matches no row.
                    boolean mine = rs.getString(1).equals(user);
                    if (rs.getBoolean(2)) {
                        ret.nbStarred++;
                        // With |= a matching row can only set the flag; no later row clears it.
                        ret.starred |= mine;
                    }
                    if (rs.getBoolean(3)) {
                        ret.nbWatching++;
                        ret.watching |= mine;
                    }
                }
            }
        }
        return ret;
    }

    /** Adds a watch of the user on the object, unless the user already has a row for it. */
    public void addWatchIfNoInterest(String user, String objectType, String projectKey, String objectId) throws SQLException {
        // INSERT ... SELECT ... WHERE NOT EXISTS adds the row only if the user has none for the
        // object. An existing row, even one with both flags false, is kept as it is.
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "INSERT INTO interests (user_login, object_type, project_key, object_id, starred, watching) SELECT ?, ?, ?, ?, FALSE, TRUE "
                + "WHERE NOT EXISTS (SELECT 1 FROM interests WHERE user_login = ? AND object_type = ? AND project_key = ? AND object_id = ?)")) {
            // Fills the same four values twice: i = 0 sets parameters 1 to 4 (the inserted row),
            // and i = 1 sets 5 to 8 (the NOT EXISTS lookup).
            for (int i = 0; i < 2; i++) {
                ps.setString(4 * i + 1, user);
                ps.setString(4 * i + 2, objectType);
                ps.setString(4 * i + 3, projectKey);
                ps.setString(4 * i + 4, objectId);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Removes every user's rows for the project.
     */
    public void deleteForProject(String projectKey) throws SQLException {
        deleteProjectRows(projectKey, "interests");
    }
}
