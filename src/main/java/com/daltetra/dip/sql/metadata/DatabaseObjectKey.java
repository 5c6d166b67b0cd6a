/*
 * Identifies a database object by connection, catalog, schema and table, with connectionName and
 * name mirroring connection and table for the external catalog. Equality, the hash and toKey build
 * on the four main fields only.
 */
package com.daltetra.dip.sql.metadata;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Names an object of a connection: a table (with its catalog and schema, or an Iceberg namespace
 * as schema, or a Hive database as schema), or an Elasticsearch index as table.
 */
public class DatabaseObjectKey {
    public String connection;
    public String catalog;
    public String schema;
    public String table;
    /** The same as {@link #connection} and {@link #table}, under the names the external catalog reads. */
    public String connectionName;
    public String name;

    public DatabaseObjectKey() {
    }

    public DatabaseObjectKey(String connection, String catalog, String schema, String table) {
        this.connection = connection;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        // Both mirror fields are set only by this constructor; the no-argument constructor leaves
        // all six fields null.
        this.connectionName = connection;
        this.name = table;
    }

    /** The id of the table's document in the external catalog: connection, catalog, schema and table. */
    public String toKey() {
        // Null catalog or schema become empty strings, so ("c", null, "s", "t") gives "c::s:t",
        // while a null connection or table prints as "null".
        return connection + ":" + StringUtils.defaultString(catalog) + ":" + StringUtils.defaultString(schema) + ":" + table;
    }

    @Override
    public boolean equals(Object o) {
        // The mirror fields connectionName and name play no part, matching hashCode, so two keys
        // can be equal even when those differ.
        return o instanceof DatabaseObjectKey k && Objects.equals(connection, k.connection) && Objects.equals(catalog, k.catalog)
                && Objects.equals(schema, k.schema) && Objects.equals(table, k.table);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connection, catalog, schema, table);
    }

    @Override
    public String toString() {
        // Unlike toKey, nulls print as "null", so ("c", null, "s", "t") gives "c:null.s.t".
        return connection + ":" + catalog + "." + schema + "." + table;
    }
}
