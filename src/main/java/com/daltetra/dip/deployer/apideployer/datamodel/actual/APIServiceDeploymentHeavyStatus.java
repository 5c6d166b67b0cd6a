/*
 * Holds the status of one API deployment as getHeavyStatusUnsafe_NT builds it: endpoints merged
 * across its versions and, when asked, one entry per node.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;

/**
 * An API deployment as its nodes run it: the endpoints of its versions (with their test queries), and
 * by node whether the service answers; HEALTHY when every node runs it.
 */
public class APIServiceDeploymentHeavyStatus {
    public enum Health { HEALTHY, UNHEALTHY, ERROR }

    public String deploymentId;
    public String serviceId;
    /**
     * Starts HEALTHY; the status build sets UNHEALTHY when a node lacks the service and ERROR when
     * a node cannot be read, and the last such node decides.
     */
    public Health health = Health.HEALTHY;
    public List<EndpointSummary> endpoints = new ArrayList<>();
    public List<NodeStatus> nodes = new ArrayList<>();

    public static class EndpointSummary {
        public String id;
        public String type;
        public List<ApiEndpointQuery> testQueries = new ArrayList<>();
    }

    public static class NodeStatus {
        public String url;
        public boolean serviceDeployed;
        /**
         * Set only when reading the node failed, in which case serviceDeployed stays false.
         */
        public String errorMessage;
    }
}
