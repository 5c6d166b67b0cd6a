package com.daltetra.dip.connections;

/**
 * A database of the Hive metastore seen as a connection: the virtual connection
 * {@code @virtual(hive-jdbc):<database>}, never stored.
 */
public class MetastoreDBBasedConnection extends DSSConnection {
    static final String TYPE = "HiveMetastoreDB";

    public static class MetastoreDBParams {
        public String database;
    }

    public MetastoreDBParams params = new MetastoreDBParams();

    public MetastoreDBBasedConnection() {
        super(TYPE);
    }

    @Override
    public void validate() {
        throw new IllegalArgumentException("Virtual Hive connections cannot be saved");
    }
}
