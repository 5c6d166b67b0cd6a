package com.daltetra.dip.connections;

/**
 * A connection that is a database of the Hive metastore, such as {@code @virtual(hive-jdbc):<database>}.
 */
public interface MetastoreDBBasedConnection {
    /** The connection's name. */
    String getName();

    /** The Hive database. */
    String getHiveDatabase();
}
