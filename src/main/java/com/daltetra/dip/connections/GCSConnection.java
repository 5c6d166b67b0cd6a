/*
 * Names the GCS kind of remote-service connection; all behaviour comes from
 * RemoteServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Google Cloud Storage, at the endpoint URL of its settings.
 */
public class GCSConnection extends RemoteServiceConnection {
    static final String TYPE = "GCS";

    public GCSConnection() {
        super(TYPE);
    }
}
