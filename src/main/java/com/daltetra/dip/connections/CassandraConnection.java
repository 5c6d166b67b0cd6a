/*
 * Declares a remote service connection of type "Cassandra", with its settings inherited from that
 * base.
 */
package com.daltetra.dip.connections;

/**
 * A connection to a Cassandra cluster, at the endpoint URL of its settings.
 */
public class CassandraConnection extends RemoteServiceConnection {
    static final String TYPE = "Cassandra";

    public CassandraConnection() {
        super(TYPE);
    }
}
