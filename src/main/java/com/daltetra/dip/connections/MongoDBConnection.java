/*
 * Names the MongoDB kind of remote-service connection; all behaviour comes from
 * RemoteServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to a MongoDB server, at the endpoint URL of its settings.
 */
public class MongoDBConnection extends RemoteServiceConnection {
    static final String TYPE = "MongoDB";

    public MongoDBConnection() {
        super(TYPE);
    }
}
