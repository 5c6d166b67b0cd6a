package com.daltetra.dip.unifiedmonitoring.apiendpoint;

/**
 * An endpoint of an API service deployed by the API deployer, as the deployer monitors it.
 */
public abstract class AbstractMonitoredApiEndpoint {
    public String deploymentId;
    public String endpointId;
    public String serviceId;
    public String infraId;
}
