/*
 * Defines the SageMaker connection type by passing its TYPE string to the RemoteServiceConnection
 * constructor.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Amazon SageMaker, at the endpoint URL of its settings.
 */
public class SageMakerConnection extends RemoteServiceConnection {
    static final String TYPE = "SageMaker";

    public SageMakerConnection() {
        super(TYPE);
    }
}
