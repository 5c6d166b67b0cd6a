/*
 * Names the EC2 kind of remote-service connection; its URL, key and check come from
 * RemoteServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Amazon Web Services (EC2 and S3 storage), at the endpoint URL of its settings.
 */
public class EC2Connection extends RemoteServiceConnection {
    static final String TYPE = "EC2";

    public EC2Connection() {
        super(TYPE);
    }
}
