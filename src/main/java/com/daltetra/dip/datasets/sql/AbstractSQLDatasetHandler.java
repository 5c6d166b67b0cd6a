/*
 * Maps a dataset onto one JDBC table. Params are parsed once into a config, names are quoted
 * through the subclass's quote, and every operation opens its own connection with the stored
 * password. Setup either creates the table or reads its columns into the schema. read and write
 * return a RowReader or RowWriter that owns an open connection until it is closed. Partitions are
 * rows whose partitioning columns equal bound values and are removed with DELETE, while clearing
 * the whole dataset drops the table.
 */
package com.daltetra.dip.datasets.sql;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

/**
 * A dataset that is a table of an SQL database, reached over JDBC; the subclasses tell how the
 * database quotes names and comments tables.
 */
public abstract class AbstractSQLDatasetHandler extends DatasetHandler {
    /** Which table: {@code ${projectKey}} in the table name stands for the project's key. */
    public static class AbstractSQLConfig implements SerializedDataset.Params {
        public String connection;
        public String mode = "table";
        public String catalog;
        public String schema;
        public String table;

        @Override
        public String getConnection() {
            return connection;
        }

        /** A copy with {@code ${projectKey}} replaced by the project's key. */
        public AbstractSQLConfig getResolved(String projectKey) {
            // The deep copy leaves this config unchanged, so it can be resolved again for another
            // project key.
            AbstractSQLConfig ret = JSON.deepCopy(this);
            ret.catalog = resolve(catalog, projectKey);
            ret.schema = resolve(schema, projectKey);
            ret.table = resolve(table, projectKey);
            return ret;
        }

        private static String resolve(String s, String projectKey) {
            return s == null ? null : s.replace("${projectKey}", projectKey);
        }
    }

    /** How values of date and time columns with no time zone are read: as ISO instants in UTC (AS_DATE), or as the database's text. */
    public enum ReadTemporalMode { AS_DATE, AS_STRING }

    protected final AbstractSQLConnection connection;
    protected final String password;
    protected final AbstractSQLConfig config;

    protected AbstractSQLDatasetHandler(AuthCtx authCtx, Dataset dataset, AbstractSQLConnection connection, String password) {
        super(authCtx, dataset);
        this.connection = connection;
        this.password = password;
        this.config = JSON.parse(dataset.params, AbstractSQLConfig.class);
    }

    /**
     * Turns a name into the database's quoted identifier; every table, schema and column name in
     * generated SQL goes through it.
     */
    protected abstract String quote(String identifier);

    /** The SQL type of a schema column in this database. */
    protected abstract String sqlType(SchemaColumn.Type type);

    /** A query that answers one row, one column: the statement that sets the table's comment to the parameter's value. */
    protected abstract String commentStatementQuery();

    public Connection open() throws SQLException {
        Connection c = connection.open(password);
        // A null connection from the driver becomes an error here, so callers can use the result
        // without checking it.
        if (c == null) throw new IllegalStateException("The JDBC driver does not accept the URL of connection " + connection.name);
        return c;
    }

    public String getTableName() {
        // With table blank, the dataset's name is used; "${projectKey}_orders" in project SALES
        // gives "SALES_orders".
        String t = StringUtils.defaultIfBlank(config.table, dataset.name);
        return t.replace("${projectKey}", dataset.projectKey);
    }

    /** The table's name, quoted, with its schema if the dataset names one. */
    public String getQuotedTable() {
        // Schema s and table t give quote(s) + "." + quote(t); with a blank schema only quote(t)
        // is used, so the database's default schema applies.
        return (StringUtils.isBlank(config.schema) ? "" : quote(config.schema) + ".") + quote(getTableName());
    }

    public boolean tableExists(Connection c) throws SQLException {
        DatabaseMetaData md = c.getMetaData();
        // The name is tried as written, lower-cased and upper-cased, since databases may store
        // unquoted names in either case; the first hit answers true.
        for (String name : new String[] {getTableName(), getTableName().toLowerCase(), getTableName().toUpperCase()}) {
            // The catalog falls back to the connection's current one; a null schema does not
            // narrow the search by schema.
            try (ResultSet rs = md.getTables(StringUtils.defaultIfBlank(config.catalog, c.getCatalog()), StringUtils.isBlank(config.schema) ? null : config.schema, name, null)) {
                if (rs.next()) return true;
            }
        }
        return false;
    }

    /**
     * Creates the table from the dataset's schema; or, when the dataset has no column yet and the
     * table exists, reads the table's columns into the dataset's schema (and answers true).
     */
    @Override
    public boolean executeSlowPostCreateOperations_NT() throws IOException {
        Schema schema = dataset.getSchema();
        try (Connection c = open()) {
            boolean exists = tableExists(c);
            // An empty schema means the columns come from the table if there is one; otherwise
            // nothing is created and the answer is false.
            if (schema.getColumns().isEmpty()) {
                if (!exists) return false;
                // WHERE 1=0 returns no rows but still gives the result's column metadata, so no
                // data is transferred.
                try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + getQuotedTable() + " WHERE 1=0")) {
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        schema.getColumns().add(new SchemaColumn(rs.getMetaData().getColumnName(i), fromSQLType(rs.getMetaData().getColumnType(i))));
                    }
                }
                dataset.setSchema(schema);
                return !schema.getColumns().isEmpty();
            }
            // A dataset with columns gets its table created only when it is missing; an existing
            // table is left as it is, whatever its columns.
            if (!exists) {
                try (Statement st = c.createStatement()) {
                    st.execute(createTableStatement(schema));
                }
            }
            return false;
        } catch (SQLException e) {
            throw new IOException("Cannot prepare table " + getTableName() + " of connection " + connection.name + ": " + e.getMessage(), e);
        }
    }

    public String createTableStatement(Schema schema) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(getQuotedTable()).append(" (");
        for (int i = 0; i < schema.getColumns().size(); i++) {
            SchemaColumn col = schema.getColumns().get(i);
            if (i > 0) sb.append(", ");
            // A column with no type is created with the STRING column type.
            sb.append(quote(col.name)).append(' ').append(sqlType(col.type == null ? SchemaColumn.Type.STRING : col.type));
        }
        return sb.append(")").toString();
    }

    /**
     * Maps a JDBC type code to a schema column type: INTEGER, SMALLINT and TINYINT become INT,
     * DECIMAL and NUMERIC become DOUBLE like the floating types, and any other code, such as
     * VARCHAR or TIME, becomes STRING.
     */
    public static SchemaColumn.Type fromSQLType(int t) {
        switch (t) {
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return SchemaColumn.Type.INT;
            case Types.BIGINT: return SchemaColumn.Type.BIGINT;
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.DECIMAL: case Types.NUMERIC: return SchemaColumn.Type.DOUBLE;
            case Types.BOOLEAN: case Types.BIT: return SchemaColumn.Type.BOOLEAN;
            case Types.DATE: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return SchemaColumn.Type.DATE;
            default: return SchemaColumn.Type.STRING;
        }
    }

    /** Drops the table. */
    @Override
    public void clearData() throws IOException {
        try (Connection c = open(); Statement st = c.createStatement()) {
            // Clearing removes the table itself, not just its rows; a later write or setup creates
            // it again from the schema.
            st.execute("DROP TABLE IF EXISTS " + getQuotedTable());
        } catch (SQLException e) {
            throw new IOException("Cannot drop table " + getTableName() + ": " + e.getMessage(), e);
        }
    }

    /** Sets the table's comment; the database quotes the text, given as a parameter. */
    public void setTableComment(String comment) throws SQLException {
        try (Connection c = open()) {
            // With no table there is nothing to comment on, so the call returns without error.
            if (!tableExists(c)) return;
            String statement;
            // The subclass's query builds the comment statement on the database side from the
            // quoted table (parameter 1) and the text (parameter 2), with a null comment sent as
            // an empty string; the statement text read back is then run as it is.
            try (java.sql.PreparedStatement ps = c.prepareStatement(commentStatementQuery())) {
                ps.setString(1, getQuotedTable());
                ps.setString(2, StringUtils.defaultString(comment));
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    statement = rs.getString(1);
                }
            }
            try (Statement st = c.createStatement()) {
                st.execute(statement);
            }
        }
    }

    private List<String> dimensions() {
        List<String> ret = new ArrayList<>();
        // Dimension names in the partitioning's order; the placeholders built from them line up
        // with each partition's values only if those values follow the same order.
        for (Dimension d : dataset.partitioning.dimensions) ret.add(d.name);
        return ret;
    }

    /** {@code (d1 = ? AND d2 = ?) OR ...}, one group per partition. */
    private String partitionsCondition(List<Partition> partitions) {
        List<String> groups = new ArrayList<>();
        // Each partition adds one group with a placeholder per dimension: dimensions d1, d2 and
        // two partitions give (d1 = ? AND d2 = ?) OR (d1 = ? AND d2 = ?). An empty list gives an
        // empty string, so callers must handle that case first.
        for (int i = 0; i < partitions.size(); i++) {
            List<String> eq = new ArrayList<>();
            for (String d : dimensions()) eq.add(quote(d) + " = ?");
            groups.add("(" + String.join(" AND ", eq) + ")");
        }
        return String.join(" OR ", groups);
    }

    private static void bindPartitions(PreparedStatement ps, List<Partition> partitions) throws SQLException {
        int n = 1;
        for (Partition p : partitions) {
            for (String v : p.values()) ps.setString(n++, v);
        }
    }

    /** The distinct values of the partitioning columns. */
    @Override
    public List<Partition> listPartitions() throws IOException {
        List<Partition> ret = new ArrayList<>();
        // An unpartitioned dataset answers an empty list without touching the database.
        if (!dataset.partitioning.isPartitioned()) return ret;
        List<String> quoted = new ArrayList<>();
        for (String d : dimensions()) quoted.add("CAST(" + quote(d) + " AS " + sqlType(SchemaColumn.Type.STRING) + ")");
        String cols = String.join(", ", quoted);
        try (Connection c = open(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT DISTINCT " + cols + " FROM " + getQuotedTable() + " ORDER BY " + cols)) {
            while (rs.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= quoted.size(); i++) values.add(rs.getString(i));
                // A row with any null dimension value is skipped, as it cannot name a partition.
                if (!values.contains(null)) ret.add(new Partition(values));
            }
        } catch (SQLException e) {
            throw new IOException("Cannot list the partitions of table " + getTableName() + ": " + e.getMessage(), e);
        }
        return ret;
    }

    @Override
    public RowReader read(List<Partition> partitions) throws IOException {
        // The dataset's schema column names; when there are none, all columns are read and are
        // named from the result.
        List<String> columns = schemaColumnNames();
        StringBuilder sql = new StringBuilder("SELECT ");
        if (columns.isEmpty()) {
            sql.append("*");
        } else {
            List<String> quoted = new ArrayList<>();
            for (String col : columns) quoted.add(quote(col));
            sql.append(String.join(", ", quoted));
        }
        sql.append(" FROM ").append(getQuotedTable());
        // A null list means all rows; an empty list means none, written as WHERE 1=0; on an
        // unpartitioned dataset the list is ignored.
        boolean filtered = partitions != null && dataset.partitioning.isPartitioned();
        if (filtered) sql.append(" WHERE ").append(partitions.isEmpty() ? "1=0" : partitionsCondition(partitions));
        try {
            // This connection is not closed by try-with-resources: the returned reader owns it and
            // closes it in close().
            Connection c = open();
            PreparedStatement ps;
            ResultSet rs;
            List<String> names = new ArrayList<>();
            try {
                ps = c.prepareStatement(sql.toString());
                if (filtered) bindPartitions(ps, partitions);
                rs = ps.executeQuery();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) names.add(rs.getMetaData().getColumnLabel(i));
            } catch (SQLException e) {
                // On a failure before the reader exists, the connection is closed here and any
                // close error is added to the failure, which the outer catch then wraps.
                closeAfter(c, e);
                throw e;
            }
            return new RowReader() {
                @Override
                public List<String> columns() {
                    return columns.isEmpty() ? names : columns;
                }

                @Override
                public String[] next() throws IOException {
                    try {
                        // null marks the end of the rows; every value, whatever its SQL type, is
                        // read as text, and the row is as wide as the result's columns.
                        if (!rs.next()) return null;
                        String[] row = new String[names.size()];
                        for (int i = 0; i < row.length; i++) row[i] = rs.getString(i + 1);
                        return row;
                    } catch (SQLException e) {
                        throw new IOException("Cannot read table " + getTableName() + ": " + e.getMessage(), e);
                    }
                }

                @Override
                public void close() throws IOException {
                    try {
                        c.close();
                    } catch (SQLException e) {
                        throw new IOException(e);
                    }
                }
            };
        } catch (SQLException e) {
            throw new IOException("Cannot read table " + getTableName() + ": " + e.getMessage(), e);
        }
    }

    /** Inserts in batches; the table is made from the schema when it does not exist (or is replaced, unless appending). */
    @Override
    public RowWriter write(boolean append) throws IOException {
        Schema schema = dataset.getSchema();
        try {
            Connection c = open();
            PreparedStatement ps;
            try {
                try (Statement st = c.createStatement()) {
                    // Overwrite drops the table and recreates it from the current schema; append
                    // creates it only when it is missing and keeps existing rows.
                    if (!append) st.execute("DROP TABLE IF EXISTS " + getQuotedTable());
                    if (!append || !tableExists(c)) st.execute(createTableStatement(schema));
                }
                List<String> quoted = new ArrayList<>();
                List<String> marks = new ArrayList<>();
                for (SchemaColumn col : schema.getColumns()) {
                    quoted.add(quote(col.name));
                    marks.add("?");
                }
                // One INSERT is prepared with a placeholder per schema column, in schema order,
                // and reused for every row.
                ps = c.prepareStatement("INSERT INTO " + getQuotedTable() + " (" + String.join(", ", quoted) + ") VALUES (" + String.join(", ", marks) + ")");
            } catch (SQLException e) {
                closeAfter(c, e);
                throw e;
            }
            return new RowWriter() {
                int pending;

                @Override
                public void write(String[] row) throws IOException {
                    try {
                        for (int i = 0; i < schema.getColumns().size(); i++) {
                            // Values map to schema columns by position; a row shorter than the
                            // schema binds null for the rest, and extra values are ignored.
                            bind(ps, i + 1, schema.getColumns().get(i).type, i < row.length ? row[i] : null);
                        }
                        ps.addBatch();
                        // The batch is sent every 1000 rows: 2500 rows go as two batches of 1000
                        // from write and the last 500 from close.
                        if (++pending >= 1000) {
                            ps.executeBatch();
                            pending = 0;
                        }
                    } catch (SQLException | IllegalArgumentException e) {
                        throw new IOException("Cannot write into table " + getTableName() + ": " + e.getMessage(), e);
                    }
                }

                @Override
                public void close() throws IOException {
                    try {
                        // Rows still in the batch are sent only here, so up to 999 rows reach the
                        // table only when the writer is closed.
                        if (pending > 0) ps.executeBatch();
                    } catch (SQLException e) {
                        throw new IOException("Cannot write into table " + getTableName() + ": " + e.getMessage(), e);
                    } finally {
                        try {
                            // The connection is closed even when the last batch failed; an error
                            // while closing it is only logged, so it does not hide that failure.
                            c.close();
                        } catch (SQLException e) {
                            logger.warn("Cannot close the connection to " + connection.name, e);
                        }
                    }
                }
            };
        } catch (SQLException e) {
            throw new IOException("Cannot write into table " + getTableName() + ": " + e.getMessage(), e);
        }
    }

    /** Closes the connection after a failure, keeping any error of the close with the failure. */
    private static void closeAfter(Connection c, Exception e) {
        try {
            c.close();
        } catch (SQLException ce) {
            e.addSuppressed(ce);
        }
    }

    /** Binds a text value as the column's type (dates: ISO instants, or {@code yyyy-mm-dd hh:mm:ss}); a blank value of a non-text column is null. */
    private static void bind(PreparedStatement ps, int index, SchemaColumn.Type type, String v) throws SQLException {
        // null is always written as SQL NULL; blank text becomes NULL for non-text columns but is
        // kept as it is for a STRING or untyped column.
        if (v == null || (type != null && type != SchemaColumn.Type.STRING && v.isBlank())) {
            ps.setNull(index, Types.NULL);
            return;
        }
        switch (type == null ? SchemaColumn.Type.STRING : type) {
            case INT: ps.setInt(index, Integer.parseInt(v.trim())); break;
            case BIGINT: ps.setLong(index, Long.parseLong(v.trim())); break;
            case DOUBLE: ps.setDouble(index, Double.parseDouble(v.trim())); break;
            // parseBoolean answers true only for "true" in any case; "yes" or "1" bind false.
            case BOOLEAN: ps.setBoolean(index, Boolean.parseBoolean(v.trim())); break;
            // A value ending in Z is parsed as an ISO instant; any other is read by
            // Timestamp.valueOf in the JVM's default time zone.
            case DATE: ps.setTimestamp(index, v.trim().endsWith("Z") ? java.sql.Timestamp.from(java.time.Instant.parse(v.trim())) : java.sql.Timestamp.valueOf(v.trim())); break;
            default: ps.setString(index, v);
        }
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws IOException {
        // An empty list deletes nothing and skips the database, since the condition would be
        // empty.
        if (partitions.isEmpty()) return;
        try (Connection c = open(); PreparedStatement ps = c.prepareStatement("DELETE FROM " + getQuotedTable() + " WHERE " + partitionsCondition(partitions))) {
            bindPartitions(ps, partitions);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IOException("Cannot clear partitions of table " + getTableName() + ": " + e.getMessage(), e);
        }
    }

    static com.daltetra.dip.utils.DKULogger logger = com.daltetra.dip.utils.DKULogger.getLogger("dku.datasets.sql");

    /** The schema the dataset names for its table; null for the connection's default. */
    public String getSchemaName() {
        return StringUtils.isBlank(config.schema) ? null : config.schema;
    }
}
