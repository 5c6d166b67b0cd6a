/*
 * Identifies one endpoint of a deployment; filtering and activity lookups need both fields to
 * match.
 */
package com.daltetra.dip.unifiedmonitoring.payloads;

/**
 * An endpoint of a deployed API service: the deployment and the endpoint's id in the service.
 */
public class EndpointIdentifier {
    public String deploymentId;
    public String endpointId;
}
