/*
 * Names the Pinecone kind of remote-service connection; all its behaviour comes from
 * RemoteServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to a Pinecone vector store, at the endpoint URL of its settings.
 */
public class PineconeConnection extends RemoteServiceConnection {
    static final String TYPE = "Pinecone";

    public PineconeConnection() {
        super(TYPE);
    }
}
