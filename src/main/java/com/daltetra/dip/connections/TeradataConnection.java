/*
 * Declares a Teradata SQL connection that, like other AbstractSQLConnection subclasses, supplies a
 * SQL dialect and a default port (1025), but whose open always fails.
 */
package com.daltetra.dip.connections;

import java.sql.Connection;
import java.sql.SQLException;

import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.sql.SQLDialect;

/**
 * A connection to a Teradata database. Its JDBC driver is not part of this instance, so the connection
 * can be set up but not opened.
 */
public class TeradataConnection extends AbstractSQLConnection {
    static final String TYPE = "Teradata";

    public TeradataConnection() {
        super(TYPE);
    }

    @Override
    public SQLDialect getDialect() {
        return new PostgreSQLDialect();
    }

    @Override
    protected int getDefaultPort() {
        return 1025;
    }

    @Override
    public Connection open(String password) throws SQLException {
        // Thrown on every call, whatever the password, so any code that opens this connection gets
        // an SQLException rather than a JDBC handle.
        throw new SQLException("No Teradata JDBC driver is installed on this instance");
    }
}
