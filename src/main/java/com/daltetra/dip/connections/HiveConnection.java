/*
 * Names the hive-jdbc kind of virtual SQL connection; its package-private constructor lets only
 * this package create it.
 */
package com.daltetra.dip.connections;

/**
 * The Hive metastore reached through a virtual name {@code @virtual(hive-jdbc):<database>}; its
 * tables are indexed in the external catalog for those who may view indexed Hive connections.
 */
public class HiveConnection extends VirtualSQLConnection {
    public static final String KIND = "hive-jdbc";

    HiveConnection() {
        super(KIND);
    }
}
