/*
 * Holds the identity of an API endpoint as unified monitoring shows it; the deployer variant adds
 * its activity points, keyed by metric.
 */
package com.daltetra.dip.unifiedmonitoring.apiendpoint;

import java.util.List;
import java.util.Map;

import com.daltetra.dip.deployer.apideployer.monitoring.ApiEndpointActivityMonitoringService.MetricPoint;

/**
 * An endpoint of an API service deployed by the API deployer, as the deployer monitors it.
 */
public abstract class AbstractMonitoredApiEndpoint {
    /**
     * Matched together with endpointId against EndpointIdentifier filters, and used to build the
     * activity name prefix.
     */
    public String deploymentId;
    public String endpointId;
    /**
     * Set from the queryable endpoint's publishedServiceId after the JSON copy.
     */
    public String serviceId;
    public String infraId;

    /** An endpoint of a deployment of this node's API deployer, with its pushed activity when asked for. */
    public static class DeployerMonitoredApiEndpoint extends AbstractMonitoredApiEndpoint {
        /** The points pushed as {@code <deploymentId>.<endpointId>.<metric>}, by metric. */
        public Map<String, List<MetricPoint>> activityMetrics;
    }
}
