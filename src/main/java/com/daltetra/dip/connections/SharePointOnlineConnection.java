/*
 * Defines the SharePoint Online connection type by passing its TYPE string up to
 * RemoteServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to SharePoint Online, at the endpoint URL of its settings.
 */
public class SharePointOnlineConnection extends RemoteServiceConnection {
    static final String TYPE = "SharePointOnline";

    public SharePointOnlineConnection() {
        super(TYPE);
    }
}
