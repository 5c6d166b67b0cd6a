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
        return new String[] {
            "CREATE TABLE IF NOT EXISTS interests (user_login VARCHAR(255) NOT NULL, object_type VARCHAR(64) NOT NULL, "
                + "project_key VARCHAR(255) NOT NULL, object_id VARCHAR(255) NOT NULL, starred BOOLEAN NOT NULL, watching BOOLEAN NOT NULL, "
                + "PRIMARY KEY (user_login, object_type, project_key, object_id))"
        };
    }

    public Interest getInterest(String user, String objectType, String projectKey, String objectId) throws SQLException {
        Interest ret = new Interest();
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT user_login, starred, watching FROM interests WHERE object_type = ? AND project_key = ? AND object_id = ?")) {
            ps.setString(1, objectType);
            ps.setString(2, projectKey);
            ps.setString(3, objectId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    boolean mine = rs.getString(1).equals(user);
                    if (rs.getBoolean(2)) {
                        ret.nbStarred++;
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

    public void deleteForProject(String projectKey) throws SQLException {
        deleteProjectRows(projectKey, "interests");
    }
}
