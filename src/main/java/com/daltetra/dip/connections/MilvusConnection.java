/*
 * Names the Milvus kind of remote-service connection; all behaviour comes from
 * RemoteServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to a Milvus vector store, at the endpoint URL of its settings.
 */
public class MilvusConnection extends RemoteServiceConnection {
    static final String TYPE = "Milvus";

    public MilvusConnection() {
        super(TYPE);
    }
}
