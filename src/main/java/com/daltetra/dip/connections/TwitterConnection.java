/*
 * Defines the Twitter API connection type by passing its TYPE string to RemoteServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to the Twitter API, at the endpoint URL of its settings.
 */
public class TwitterConnection extends RemoteServiceConnection {
    static final String TYPE = "Twitter";

    public TwitterConnection() {
        super(TYPE);
    }
}
