/*
 * Opens a connection from the connection data for each call and reads the JDBC DatabaseMetaData to
 * list schemas, tables and a table's columns. Each method closes its connection and result sets
 * through try-with-resources before it returns. Blank catalog and schema arguments become null,
 * which JDBC takes as "do not narrow by it". Column types go from java.sql.Types codes to the core
 * model through AbstractSQLDatasetHandler.fromSQLType.
 */
package com.daltetra.dip.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.security.AuthCtx;

/**
 * Reads what an SQL database holds (schemas, tables, columns) through its JDBC metadata.
 */
public class SQLUtils {
    /** A schema, in its catalog (null when the database has no catalogs or does not tell). */
    public static class SQLSchema {
        /**
         * Null both when the driver reports no catalog and when the schemas come from the catalog
         * fallback, where the catalog name sits in schema.
         */
        public String catalog;
        public String schema;

        public SQLSchema(String catalog, String schema) {
            this.catalog = catalog;
            this.schema = schema;
        }
    }

    /** A table or view. */
    public static class SQLTable {
        public String catalog;
        public String schema;
        public String table;
        public String type;

        public String getCatalog() {
            return catalog;
        }

        public String getTable() {
            return table;
        }

        /**
         * Blank and empty schemas become null, so a caller can pass the result straight to JDBC
         * metadata calls.
         */
        public String getSchemaNullIfBlank() {
            return StringUtils.isBlank(schema) ? null : schema;
        }
    }

    /** A column of a table. */
    public static class SQLField {
        public String catalog;
        public String schema;
        public String table;
        public String name;
        public String type;

        public SQLField(String catalog, String schema, String table, String name, String type) {
            this.catalog = catalog;
            this.schema = schema;
            this.table = table;
            this.name = name;
            this.type = type;
        }
    }

    /** The names of the schemas, sorted, whatever their catalog. */
    public static List<String> listSchemasCatalogUnaware(AbstractSQLConnection.ConnectionData cd, AuthCtx authCtx, String projectKey) throws SQLException {
        TreeSet<String> ret = new TreeSet<>();
        // The TreeSet drops duplicates and sorts, so a schema named "public" in two catalogs
        // appears once.
        for (SQLSchema s : listSchemasWithCatalogs(cd, authCtx, projectKey)) ret.add(s.schema);
        return new ArrayList<>(ret);
    }

    /**
     * The schemas with their catalogs. A database with no schemas (MariaDB) answers its catalogs
     * (databases) as schemas.
     */
    public static List<SQLSchema> listSchemasWithCatalogs(AbstractSQLConnection.ConnectionData cd, AuthCtx authCtx, String projectKey) throws SQLException {
        List<SQLSchema> ret = new ArrayList<>();
        // The authCtx and projectKey arguments are not read; the connection comes only from the
        // connection data.
        try (Connection c = cd.open()) {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getSchemas()) {
                while (rs.next()) ret.add(new SQLSchema(rs.getString("TABLE_CATALOG"), rs.getString("TABLE_SCHEM")));
            }
            // The catalogs are read only when getSchemas returned no row, and each catalog name
            // then stands in the schema field with a null catalog.
            if (ret.isEmpty()) {
                try (ResultSet rs = md.getCatalogs()) {
                    while (rs.next()) ret.add(new SQLSchema(null, rs.getString("TABLE_CAT")));
                }
            }
        }
        return ret;
    }

    /** The tables and views, of a catalog and schema when given. */
    public static List<SQLTable> listTables(AbstractSQLConnection.ConnectionData cd, String catalog, String schema) throws SQLException {
        List<SQLTable> ret = new ArrayList<>();
        // "%" matches every table name, and only rows of type TABLE or VIEW are asked for, so
        // other kinds such as system tables are left out.
        try (Connection c = cd.open();
             ResultSet rs = c.getMetaData().getTables(StringUtils.trimToNull(catalog), StringUtils.trimToNull(schema), "%", new String[] {"TABLE", "VIEW"})) {
            while (rs.next()) {
                SQLTable t = new SQLTable();
                t.catalog = rs.getString("TABLE_CAT");
                t.schema = rs.getString("TABLE_SCHEM");
                t.table = rs.getString("TABLE_NAME");
                t.type = rs.getString("TABLE_TYPE");
                ret.add(t);
            }
        }
        return ret;
    }

    /** The columns of a table, in order; none if there is no such table. */
    public static Schema readTableSchema(AbstractSQLConnection.ConnectionData cd, String catalog, String schema, String table) throws SQLException {
        // The column list is set before the query, so a missing table yields a Schema with an
        // empty list rather than a null one.
        Schema ret = new Schema();
        ret.columns = new ArrayList<>();
        // JDBC takes the table name as a LIKE pattern, in which _ and % are wildcards, so "a_b"
        // can also return the columns of a table named "axb".
        try (Connection c = cd.open();
             ResultSet rs = c.getMetaData().getColumns(StringUtils.trimToNull(catalog), StringUtils.trimToNull(schema), table, "%")) {
            while (rs.next()) {
                // Keeps only rows whose table name matches exactly, dropping the extra tables the
                // pattern matched.
                if (!table.equals(rs.getString("TABLE_NAME"))) continue;
                // Columns come in the order the driver returns them; DATA_TYPE is a java.sql.Types
                // code.
                ret.getColumns().add(new SchemaColumn(rs.getString("COLUMN_NAME"), AbstractSQLDatasetHandler.fromSQLType(rs.getInt("DATA_TYPE"))));
            }
        }
        return ret;
    }
}
