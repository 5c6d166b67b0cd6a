/*
 * Checks an SQL dataset's settings step by step through the wrapped handler: it opens a
 * connection, then looks for the table, then reads the table's columns from JDBC metadata and
 * compares their names with the dataset's schema. Each step runs only when the one before it
 * succeeded and was asked for. Every failure is caught into the result instead of being thrown.
 */
package com.daltetra.dip.datasets.sql;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

/**
 * Tests an SQL dataset's settings: connects, looks for its table, and reads the table's columns over JDBC.
 */
public class ExternalSQLDatasetTestHandler implements Closeable {
    static DKULogger logger = DKULogger.getLogger("dku.datasets.sql.test");

    private final AbstractSQLDatasetHandler handler;

    public ExternalSQLDatasetTestHandler(AbstractSQLDatasetHandler handler) {
        this.handler = handler;
    }

    public static class ExternalSQLTestResult {
        public boolean connectionOK;
        /**
         * Holds the message of the first exception from any step, not only from connecting; when
         * connectionOK is already true, the connection opened and a later step failed.
         */
        public String connectionError;
        public String table;
        public boolean tableExists;
        /** The table's columns, as a dataset schema. */
        public Schema schemaDetected;
        /** Whether the dataset's schema has the table's columns, same names in the same order. */
        public boolean schemaMatchesDataset;
    }

    /** Connects; unless {@code connectionOnly}, looks for the table, and with {@code detectSchema} reads its columns. */
    public ExternalSQLTestResult test(boolean connectionOnly, boolean detectSchema, AuthCtx authCtx) {
        logger.info("Testing SQL dataset " + handler.getDataset().getFullName() + " for " + authCtx);
        ExternalSQLTestResult ret = new ExternalSQLTestResult();
        ret.table = handler.getTableName();
        try (Connection c = handler.open()) {
            ret.connectionOK = true;
            // A connection-only test stops here, leaving tableExists false and no schema detected.
            if (connectionOnly) return ret;
            ret.tableExists = handler.tableExists(c);
            if (ret.tableExists && detectSchema) {
                ret.schemaDetected = readColumns(c);
                // Only the names, their count and their order are compared; column types do not
                // matter, so an INT column read as BIGINT still matches.
                ret.schemaMatchesDataset = ret.schemaDetected.getColumns().stream().map(col -> col.name).toList()
                        .equals(handler.getDataset().getSchema().getColumns().stream().map(col -> col.name).toList());
            }
        } catch (Exception e) {
            ret.connectionError = e.getMessage();
        }
        return ret;
    }

    private Schema readColumns(Connection c) throws java.sql.SQLException {
        Schema s = new Schema();
        s.columns = new ArrayList<>();
        DatabaseMetaData md = c.getMetaData();
        // Uses the same three casings as tableExists; the first casing that yields any column
        // wins, so columns of differently cased tables are never mixed.
        for (String name : new String[] {handler.getTableName(), handler.getTableName().toLowerCase(), handler.getTableName().toUpperCase()}) {
            // Uses the connection's current catalog and the dataset's schema, or no schema filter
            // when the dataset names none.
            try (ResultSet rs = md.getColumns(c.getCatalog(), handler.getSchemaName(), name, null)) {
                while (rs.next()) s.columns.add(new SchemaColumn(rs.getString("COLUMN_NAME"), type(rs.getInt("DATA_TYPE"))));
            }
            if (!s.columns.isEmpty()) break;
        }
        return s;
    }

    /**
     * Uses the same mapping as AbstractSQLDatasetHandler.fromSQLType.
     */
    static SchemaColumn.Type type(int sqlType) {
        return switch (sqlType) {
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER -> SchemaColumn.Type.INT;
            case Types.BIGINT -> SchemaColumn.Type.BIGINT;
            case Types.REAL, Types.FLOAT, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL -> SchemaColumn.Type.DOUBLE;
            case Types.BIT, Types.BOOLEAN -> SchemaColumn.Type.BOOLEAN;
            case Types.DATE, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> SchemaColumn.Type.DATE;
            default -> SchemaColumn.Type.STRING;
        };
    }

    @Override
    public void close() throws IOException {
        // Closing the tester closes the wrapped handler too.
        handler.close();
    }
}
