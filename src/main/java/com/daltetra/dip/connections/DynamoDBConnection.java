/*
 * Names the DynamoDB kind of remote-service connection; all behaviour comes from
 * RemoteServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Amazon DynamoDB, at the endpoint URL of its settings.
 */
public class DynamoDBConnection extends RemoteServiceConnection {
    static final String TYPE = "DynamoDB";

    public DynamoDBConnection() {
        super(TYPE);
    }
}
