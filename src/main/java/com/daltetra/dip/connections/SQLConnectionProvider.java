/*
 * Static helpers that look SQL connections up by name for a caller and wrap what it takes to query
 * them. getDSSConnection runs in the caller's thread transaction, while getConnectionData_NT opens
 * a read transaction just for the lookup and builds the connection data after it has closed.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * The SQL connections callers use, by name, in the thread's transaction.
 */
public class SQLConnectionProvider {
    /** The SQL connection (or SQL engine of a virtual name); 404 if none, 403 if the caller may not use it, 400 if not SQL. */
    public static AbstractSQLConnection getDSSConnection(AuthCtx authCtx, String name) throws DKUSecurityException {
        // ConnectionsDAO checks both access and that the connection is an AbstractSQLConnection,
        // returning it already typed.
        return ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, name, AbstractSQLConnection.class);
    }

    /** What it takes to query the connection, with its dialect. */
    public static class SQLConnectionData {
        /**
         * Final and set only by the package-private constructor, so callers outside the package
         * get one only from getConnectionData_NT.
         */
        public final AbstractSQLConnection.ConnectionData connectionData;

        SQLConnectionData(AbstractSQLConnection.ConnectionData connectionData) {
            this.connectionData = connectionData;
        }

        public SQLDialect getDialect() {
            // The dialect follows the connection's kind: a MariaDB connection gives MySQLDialect.
            return connectionData.connection.getDialect();
        }
    }

    /** The connection data for the caller in the project; reads the connection in a read transaction of its own. */
    public static SQLConnectionData getConnectionData_NT(AuthCtx authCtx, String projectKey, String name) throws DKUSecurityException {
        AbstractSQLConnection connection;
        // The read transaction covers only the lookup and is closed before the connection data is
        // built.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            connection = getDSSConnection(authCtx, name);
        }
        // Runs outside the transaction; any lookup failure has already thrown, so this only builds
        // the data for this caller and project.
        return new SQLConnectionData(connection.getConnectionData_NT(authCtx, projectKey));
    }
}
