/*
 * Defines the Vertex AI model deployment connection type; the no-argument constructor passes its
 * TYPE string to RemoteServiceConnection.
 */
package com.daltetra.dip.connections;

/**
 * A connection to Vertex AI model deployments, at the endpoint URL of its settings.
 */
public class VertexAIModelDeploymentConnection extends RemoteServiceConnection {
    static final String TYPE = "VertexAIModelDeployment";

    public VertexAIModelDeploymentConnection() {
        super(TYPE);
    }
}
