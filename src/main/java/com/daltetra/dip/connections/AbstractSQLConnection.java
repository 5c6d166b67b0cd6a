/*
 * Describes a connection to an SQL database reached over JDBC. Subclasses supply the default port,
 * the dialect and the way a JDBC connection is opened from a clear password. validate checks the
 * host, database and port before the connection is used. getConnectionData_NT decrypts the stored
 * password into a ConnectionData, and callers use its open to get a JDBC connection without
 * reading the password themselves.
 */
package com.daltetra.dip.connections;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.ErrorContext;

/**
 * A connection to an SQL database server, reached over JDBC.
 */
public abstract class AbstractSQLConnection extends DSSConnection {
    /** A named property, such as a user's secret (its value kept encrypted). */
    public static class CustomDatabaseProperty {
        public String name;
        public String value;
    }

    public static class SQLParams {
        public String host;
        /** 0 for the database's default port. */
        public int port;
        public String db;
        public String user;
        /** Kept encrypted in the config store once saved. */
        public String password;
        /** The time zone assumed for date and time values that carry none. */
        public String defaultAssumedTzForUnknownTz;
        /** The time zone the database assumes for such values (Teradata). */
        public String defaultAssumedDbTzForUnknownTz;
        /** The catalog of tables whose dataset names a schema and no catalog. */
        public String defaultCatalog;
    }

    public SQLParams params = new SQLParams();

    protected AbstractSQLConnection(String type) {
        super(type);
    }

    protected abstract int getDefaultPort();

    /** Opens a JDBC connection with the given (clear) password; the caller closes it. */
    public abstract Connection open(String password) throws SQLException;

    /** How the database writes SQL. */
    public abstract SQLDialect getDialect();

    public SQLParams getParams() {
        return params;
    }

    public String getDefaultCatalog() {
        return params.defaultCatalog;
    }

    public int getPort() {
        // A port of 0 (or below) means the subclass default. For example, port 0 on a subclass
        // whose default is 5432 gives 5432, and port 6543 gives 6543.
        return params.port > 0 ? params.port : getDefaultPort();
    }

    @Override
    public void validate() {
        if (params == null) throw ErrorContext.iae("Missing 'params'");
        if (StringUtils.isBlank(params.host)) throw ErrorContext.iae("Missing 'params.host'");
        if (StringUtils.isBlank(params.db)) throw ErrorContext.iae("Missing 'params.db'");
        // Port 0 is accepted because it means the default. Only values below 0 or above 65535
        // fail.
        if (params.port < 0 || params.port > 65535) throw ErrorContext.iaef("Invalid port %d", params.port);
    }

    /** What it takes to reach the database for a caller: the connection and its clear password. */
    public static class ConnectionData {
        public final AbstractSQLConnection connection;
        /**
         * The clear password is private and reached only through open, so holders of the data get
         * a connection rather than the secret.
         */
        private final String password;

        ConnectionData(AbstractSQLConnection connection, String password) {
            this.connection = connection;
            this.password = password;
        }

        /** Opens a JDBC connection; the caller closes it. */
        public Connection open() throws SQLException {
            Connection c = connection.open(password);
            // A null from the subclass's open is turned into an error naming the connection, so
            // callers never receive a null JDBC connection.
            if (c == null) throw new IllegalStateException("The JDBC driver does not accept the URL of connection " + connection.name);
            return c;
        }
    }

    /** The connection data for the caller in the project, with the stored password decrypted; runs outside a transaction. */
    public ConnectionData getConnectionData_NT(com.daltetra.dip.security.AuthCtx authCtx, String projectKey) {
        // The stored password goes through decryptIfEncrypted before being wrapped. Each call
        // returns new data built from the current params.
        return new ConnectionData(this, com.daltetra.dip.server.SpringUtils.getBean(com.daltetra.dip.security.PasswordEncryptionService.class).decryptIfEncrypted(params.password));
    }
}
