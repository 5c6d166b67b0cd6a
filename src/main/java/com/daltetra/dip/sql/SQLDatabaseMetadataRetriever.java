/*
 * Lists the tables and views of a JDBC connection and fills each one with its columns, foreign
 * keys and, for plain tables, indexes. retrieveTables first collects every table from one metadata
 * query. It then queries the metadata once per table for each kind of detail, tagging every key
 * with the connection name given at construction. Column, ForeignKey and Index are the value
 * objects added to each ExternalTable's lists.
 */
package com.daltetra.dip.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.coremodel.ExternalTable;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;

/**
 * Reads the tables of a database, with their columns, foreign keys and indexes, from its JDBC metadata.
 */
public class SQLDatabaseMetadataRetriever {
    public static class Column {
        public String name;
        public String remarks;
        public String typeName;
        /**
         * retrieveTables never fills this field; it always passes null.
         */
        public String pseudoColumnUsage;

        public Column(String name, String remarks, String typeName, String pseudoColumnUsage) {
            this.name = name;
            this.remarks = remarks;
            this.typeName = typeName;
            this.pseudoColumnUsage = pseudoColumnUsage;
        }
    }

    /**
     * One row of the imported-keys result: the referenced primary-key side, and the referencing
     * side, which is the table being read.
     */
    public static class ForeignKey {
        public String pkName;
        public String pkColumnName;
        public String fkName;
        public String fkColumnName;
        public DatabaseObjectKey pkTableKey;
        public DatabaseObjectKey fkTableKey;
    }

    public static class Index {
        public String name;
        public String columnName;
        /**
         * Taken from FILTER_CONDITION; it is null when the driver gives none.
         */
        public String condition;
    }

    private final String connectionName;
    private final String connectionType;

    public SQLDatabaseMetadataRetriever(String connectionName, String connectionType) {
        this.connectionName = connectionName;
        this.connectionType = connectionType;
    }

    /** The tables and views of the database, out of its system schemas. */
    public List<ExternalTable> retrieveTables(Connection c) throws SQLException {
        DatabaseMetaData md = c.getMetaData();
        List<ExternalTable> ret = new ArrayList<>();
        // Null catalog and schema mean every catalog and schema.
        try (ResultSet rs = md.getTables(null, null, "%", new String[] { "TABLE", "VIEW" })) {
            while (rs.next()) {
                String schema = rs.getString("TABLE_SCHEM");
                // Skips information_schema in any case and schemas starting with pg_, which is
                // case-sensitive. Tables with no schema are kept.
                if (schema != null && (schema.equalsIgnoreCase("information_schema") || schema.startsWith("pg_"))) continue;
                ExternalTable t = new ExternalTable();
                t.key = new DatabaseObjectKey(connectionName, rs.getString("TABLE_CAT"), schema, rs.getString("TABLE_NAME"));
                t.type = rs.getString("TABLE_TYPE");
                t.remarks = rs.getString("REMARKS");
                t.connectionType = connectionType;
                ret.add(t);
            }
        }
        // Each result set closes before the next one opens, so within this method only one
        // metadata result is open at a time.
        for (ExternalTable t : ret) {
            DatabaseObjectKey k = t.key;
            // The table name is passed as a pattern, so _ or % in a name can match other tables.
            // The name check below keeps only exact matches.
            try (ResultSet rs = md.getColumns(k.catalog, k.schema, k.table, "%")) {
                while (rs.next()) {
                    if (!k.table.equals(rs.getString("TABLE_NAME"))) continue;
                    t.columns.add(new Column(rs.getString("COLUMN_NAME"), rs.getString("REMARKS"), rs.getString("TYPE_NAME"), null));
                }
            }
            // Each column of a foreign key gives one row, so a two-column key adds two entries
            // with the same fkName.
            try (ResultSet rs = md.getImportedKeys(k.catalog, k.schema, k.table)) {
                while (rs.next()) {
                    ForeignKey fk = new ForeignKey();
                    fk.pkName = rs.getString("PK_NAME");
                    fk.pkColumnName = rs.getString("PKCOLUMN_NAME");
                    fk.fkName = rs.getString("FK_NAME");
                    fk.fkColumnName = rs.getString("FKCOLUMN_NAME");
                    fk.pkTableKey = new DatabaseObjectKey(connectionName, rs.getString("PKTABLE_CAT"), rs.getString("PKTABLE_SCHEM"), rs.getString("PKTABLE_NAME"));
                    fk.fkTableKey = k;
                    t.foreignKeys.add(fk);
                }
            }
            // Views skip the index lookup.
            if (!"TABLE".equals(t.type)) continue;
            // unique=false asks for every index, and approximate=true lets the driver return
            // estimated statistics.
            try (ResultSet rs = md.getIndexInfo(k.catalog, k.schema, k.table, false, true)) {
                while (rs.next()) {
                    // Rows with no index name, such as the table statistics row, are skipped.
                    if (rs.getString("INDEX_NAME") == null) continue;
                    Index idx = new Index();
                    idx.name = rs.getString("INDEX_NAME");
                    idx.columnName = rs.getString("COLUMN_NAME");
                    idx.condition = rs.getString("FILTER_CONDITION");
                    t.indexes.add(idx);
                }
            }
        }
        return ret;
    }
}
