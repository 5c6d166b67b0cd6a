/*
 * Defines the SQS connection type; its constructor passes the TYPE string to
 * RemoteServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Amazon SQS, at the endpoint URL of its settings.
 */
public class SQSConnection extends RemoteServiceConnection {
    static final String TYPE = "SQS";

    public SQSConnection() {
        super(TYPE);
    }
}
