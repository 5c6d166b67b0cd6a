/*
 * MariaDB or MySQL connection built on AbstractSQLConnection: it supplies the default port and the
 * MySQL dialect, and opens a JDBC session with the MariaDB driver from host, port, database and a
 * password given per call.
 */
package com.daltetra.dip.connections;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.sql.MySQLDialect;
import com.daltetra.dip.sql.SQLDialect;

/**
 * A connection to a MariaDB (or MySQL) server.
 */
public class MariaDBConnection extends AbstractSQLConnection {
    static final String TYPE = "MariaDB";

    public MariaDBConnection() {
        super(TYPE);
    }

    @Override
    protected int getDefaultPort() {
        // Used by getPort when the settings give no port.
        return 3306;
    }

    @Override
    public SQLDialect getDialect() {
        return new MySQLDialect();
    }

    @Override
    public Connection open(String password) throws SQLException {
        Properties props = new Properties();
        // Null user and password become empty strings, since Properties refuses nulls.
        props.setProperty("user", StringUtils.defaultString(params.user));
        props.setProperty("password", StringUtils.defaultString(password));
        // MariaDB's connectTimeout is in milliseconds, so 10000 is ten seconds.
        props.setProperty("connectTimeout", "10000");
        // Called on a new Driver instance, not through DriverManager, so no driver registration is
        // needed; a null host or db ends up as the text null in the URL.
        return new org.mariadb.jdbc.Driver().connect("jdbc:mariadb://" + params.host + ":" + getPort() + "/" + params.db, props);
    }
}
