package com.daltetra.dip.sql.metadata;

/**
 * Names an object of a connection: a table (with its catalog and schema, or an Iceberg namespace
 * as schema, or a Hive database as schema), or an Elasticsearch index as table.
 */
public class DatabaseObjectKey {
    public String connection;
    public String catalog;
    public String schema;
    public String table;
}
