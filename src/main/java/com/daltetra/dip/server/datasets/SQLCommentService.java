/*
 * addCommentToTable goes through the dataset's handler. The two external-table methods pass a
 * StatementBuilder to runCommentStatement, which quotes the table name with the connection's
 * dialect and runs the builder's SELECT with its parameters bound. That SELECT renders the final
 * DDL inside the database, and the returned text is then executed on the same connection. A
 * builder returns null for databases other than PostgreSQL and MariaDB, which gives a warning
 * instead of SQL.
 */
package com.daltetra.dip.server.datasets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.MariaDBConnection;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

/**
 * Copies a dataset's description into the comment of its SQL table; other datasets have no such comment.
 * Runs outside any transaction; a failure is logged, the description stays saved.
 * Also writes the comments of tables and columns of the external catalog, on PostgreSQL and MariaDB;
 * a failure there is a message of the result.
 */
@Service
public class SQLCommentService {
    static DKULogger logger = DKULogger.getLogger("dku.datasets.sqlcomment");

    public void addCommentToTable(SerializedDataset sd, String description, AuthCtx authCtx) {
        // Builds a handler from the serialized settings; try-with-resources closes it.
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, Dataset.fromSerialized(sd))) {
            // Datasets whose handler is not SQL-backed are skipped without a message.
            if (dh instanceof AbstractSQLDatasetHandler sql) sql.setTableComment(description);
        } catch (Exception e) {
            logger.warn("Could not comment the table of dataset " + sd.projectKey + "." + sd.name, e);
        }
    }

    /** Sets the comment of the table; the statement is built by the database, which quotes the comment. */
    public void addCommentToExternalTable(AuthCtx authCtx, DatabaseObjectKey key, String comment, InfoMessage.InfoMessages messages) {
        runCommentStatement(authCtx, key, messages, "table", (connection, table) -> {
            if (connection instanceof PostgreSQLConnection) {
                // %s inserts the already-quoted table name as it is, and %L turns the comment into
                // a quoted literal.
                return new String[] {"SELECT format('COMMENT ON TABLE %s IS %L', ?::text, ?::text)", table, comment};
            } else if (connection instanceof MariaDBConnection) {
                // QUOTE makes the comment a quoted string literal in the ALTER statement.
                return new String[] {"SELECT CONCAT('ALTER TABLE ', ?, ' COMMENT = ', QUOTE(?))", table, comment};
            }
            return null;
        });
    }

    /** Sets the comment of the column (MariaDB: its definition is read back, then written with the comment). */
    public void writeColumnCommentToExternalTable(AuthCtx authCtx, DatabaseObjectKey key, SchemaColumn column, InfoMessage.InfoMessages messages) {
        runCommentStatement(authCtx, key, messages, "column " + column.getName(), (connection, table) -> {
            // Quoted with the dialect so the column name is safe inside the generated DDL.
            String quotedColumn = connection.getDialect().quoteIdentifier(column.getName());
            if (connection instanceof PostgreSQLConnection) {
                return new String[] {"SELECT format('COMMENT ON COLUMN %s.%s IS %L', ?::text, ?::text, ?::text)", table, quotedColumn, column.comment};
            } else if (connection instanceof MariaDBConnection) {
                // MODIFY COLUMN replaces the whole definition, so type, collation, and either the
                // generation clause or nullability, default and extra are rebuilt from
                // information_schema before COMMENT. A blank schema parameter falls back to
                // DATABASE(). Table and column are matched by their raw names, while the generated
                // statement uses the quoted ones.
                return new String[] {"SELECT CONCAT('ALTER TABLE ', ?, ' MODIFY COLUMN ', ?, ' ', COLUMN_TYPE, IF(COLLATION_NAME IS NULL, '', CONCAT(' COLLATE ', COLLATION_NAME)),"
                        + " IF(IS_GENERATED = 'ALWAYS', CONCAT(' AS (', GENERATION_EXPRESSION, ')', IF(EXTRA LIKE 'VIRTUAL%', ' VIRTUAL', ' PERSISTENT')),"
                        + " CONCAT(IF(IS_NULLABLE = 'NO', ' NOT NULL', ''), IF(COLUMN_DEFAULT IS NULL, '', CONCAT(' DEFAULT ', COLUMN_DEFAULT)),"
                        + " IF(COALESCE(EXTRA, '') = '', '', CONCAT(' ', EXTRA)))), ' COMMENT ', QUOTE(?))"
                        + " FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = COALESCE(NULLIF(?, ''), DATABASE()) AND TABLE_NAME = ? AND COLUMN_NAME = ?",
                        table, quotedColumn, column.comment, StringUtils.defaultIfBlank(key.schema, key.catalog), key.table, column.getName()};
            }
            return null;
        });
    }

    private interface StatementBuilder {
        /** The query that returns the statement to run, then its parameters; null if the database has no comments here. */
        String[] build(AbstractSQLConnection connection, String quotedTable);
    }

    private void runCommentStatement(AuthCtx authCtx, DatabaseObjectKey key, InfoMessage.InfoMessages messages, String what, StatementBuilder builder) {
        try {
            SQLConnectionProvider.SQLConnectionData cd = SQLConnectionProvider.getConnectionData_NT(authCtx, null, key.connection);
            SQLDialect dialect = cd.getDialect();
            // Prefers the schema and falls back to the catalog when the schema is blank; if both
            // are missing, the table name is left unqualified.
            String schemaOrCatalog = StringUtils.defaultIfBlank(key.schema, key.catalog);
            String table = (schemaOrCatalog == null ? "" : dialect.quoteIdentifier(schemaOrCatalog) + ".") + dialect.quoteIdentifier(key.table);
            // The builder sees the connection's concrete class, which decides the SQL it returns.
            String[] query = builder.build(cd.connectionData.connection, table);
            if (query == null) {
                messages.withWarningV(null, "Connection %s does not support comments", key.connection);
                return;
            }
            try (Connection c = cd.connectionData.open()) {
                String statement;
                try (PreparedStatement ps = c.prepareStatement(query[0])) {
                    // Parameters are 1-based, following the query text; a null one is bound as "",
                    // so a null comment becomes an empty one.
                    for (int i = 1; i < query.length; i++) ps.setString(i, StringUtils.defaultString(query[i]));
                    try (ResultSet rs = ps.executeQuery()) {
                        // An empty result, for instance a MariaDB column absent from
                        // information_schema, is reported as a failure instead of running nothing.
                        if (!rs.next()) throw new IllegalArgumentException("No " + what + " in table " + key);
                        statement = rs.getString(1);
                    }
                }
                // The DDL text produced by the database runs as a plain statement on the same
                // connection.
                try (Statement st = c.createStatement()) {
                    st.execute(statement);
                }
            }
        } catch (Exception e) {
            logger.warn("Could not comment the " + what + " of table " + key, e);
            messages.addMessage(InfoMessage.fatal("Comment failed", "Could not comment the " + what + " of table " + key + ": " + ExceptionUtils.getMessageWithCauses(e)));
        }
    }
}
