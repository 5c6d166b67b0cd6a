package com.daltetra.dip.connections;

/**
 * A connection that carries streams of messages, on which streaming endpoints can be made.
 */
public interface StreamingConnection {
    /** The type of the streaming endpoints made on the connection. */
    String getStreamingEndpointType();
}
