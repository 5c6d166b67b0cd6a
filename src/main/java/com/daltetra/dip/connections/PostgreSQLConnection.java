/*
 * PostgreSQL connection built on AbstractSQLConnection: it supplies the default port and the
 * PostgreSQL dialect, and opens a JDBC session with the PostgreSQL driver from host, port,
 * database and a password given per call.
 */
package com.daltetra.dip.connections;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.sql.SQLDialect;

/**
 * A connection to a PostgreSQL server.
 */
public class PostgreSQLConnection extends AbstractSQLConnection {
    static final String TYPE = "PostgreSQL";

    public PostgreSQLConnection() {
        super(TYPE);
    }

    @Override
    protected int getDefaultPort() {
        // Used by getPort when the settings give no port.
        return 5432;
    }

    @Override
    public SQLDialect getDialect() {
        return new PostgreSQLDialect();
    }

    @Override
    public Connection open(String password) throws SQLException {
        Properties props = new Properties();
        // Null user and password become empty strings, since Properties refuses nulls.
        props.setProperty("user", StringUtils.defaultString(params.user));
        props.setProperty("password", StringUtils.defaultString(password));
        // The PostgreSQL driver reads connectTimeout and loginTimeout in seconds, so both are ten
        // seconds.
        props.setProperty("connectTimeout", "10");
        props.setProperty("loginTimeout", "10");
        // Called on a new Driver instance, not through DriverManager, so no driver registration is
        // needed; a null host or db ends up as the text null in the URL.
        return new org.postgresql.Driver().connect("jdbc:postgresql://" + params.host + ":" + getPort() + "/" + params.db, props);
    }
}
