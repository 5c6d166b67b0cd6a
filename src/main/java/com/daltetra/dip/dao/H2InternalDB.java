/*
 * Opens JDBC connections to an embedded H2 file database named by the subclass, and runs the
 * subclass's schema statements once per instance, on the first connection. Each call to
 * getConnection opens a new connection that the caller must close. The two helpers use such a
 * connection to delete or time-shift a project's rows in the given tables.
 */
package com.daltetra.dip.dao;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import com.daltetra.dip.ApplicationConfigurator;

/**
 * An internal database: an embedded H2 file under {@code databases/} in the data directory, its
 * tables created on first use.
 */
public abstract class H2InternalDB {
    private final String name;
    /**
     * Volatile, so that a thread which sees true in the unlocked check also sees that the DDL has
     * already run.
     */
    private volatile boolean initialized;

    protected H2InternalDB(String name) {
        this.name = name;
    }

    /** The statements that create the tables (each with IF NOT EXISTS). */
    protected abstract String[] schema();

    public Connection getConnection() throws SQLException {
        File f = ApplicationConfigurator.getFile("databases", name);
        // Creates the databases folder before H2 is pointed at a file inside it.
        f.getParentFile().mkdirs();
        // DB_CLOSE_DELAY=-1 keeps the database open in the JVM after its last connection closes,
        // so later connections reuse it rather than reopening the file.
        Connection c = DriverManager.getConnection("jdbc:h2:file:" + f.getAbsolutePath() + ";DB_CLOSE_DELAY=-1", "sa", "");
        if (!initialized) {
            synchronized (this) {
                // Second check under the lock, so two threads racing on the first call run the
                // schema only once.
                if (!initialized) {
                    try (Statement s = c.createStatement()) {
                        for (String ddl : schema()) s.execute(ddl);
                    }
                    // Set only after every statement has succeeded, so a failure leaves the flag
                    // false and the next call runs the whole schema again, which IF NOT EXISTS
                    // makes repeatable.
                    initialized = true;
                }
            }
        }
        return c;
    }

    /** Removes the project's rows from the tables, each of which has a {@code project_key} column. */
    protected void deleteProjectRows(String projectKey, String... tables) throws SQLException {
        try (Connection c = getConnection()) {
            for (String table : tables) {
                // Each table gets its own statement on the one connection; the table name goes
                // into the SQL text as given, and only the key is a parameter.
                try (java.sql.PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE project_key = ?")) {
                    ps.setString(1, projectKey);
                    ps.executeUpdate();
                }
            }
        }
    }

    /**
     * Adds {@code by} ms to the {@code time} column of the project's rows in the tables (only the
     * object's rows when one is given); each table has {@code project_key}, {@code object_id} and
     * {@code time} columns.
     */
    protected void shiftProjectTimes(String projectKey, String objectId, long by, String... tables) throws SQLException {
        try (Connection c = getConnection()) {
            for (String table : tables) {
                // With objectId null the SQL is "UPDATE t SET time = time + ? WHERE project_key =
                // ?", with two parameters; otherwise a third parameter, object_id, is added,
                // matching the setString on index 3 below.
                String sql = "UPDATE " + table + " SET time = time + ? WHERE project_key = ?" + (objectId == null ? "" : " AND object_id = ?");
                try (java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
                    ps.setLong(1, by);
                    ps.setString(2, projectKey);
                    if (objectId != null) ps.setString(3, objectId);
                    ps.executeUpdate();
                }
            }
        }
    }
}
