/*
 * Plain data holder listing, for one endpoint of a published service, each deployment that serves
 * it with its infra, stage, deployed versions and whether the endpoint is deployed there.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual;

import java.util.ArrayList;
import java.util.List;

/**
 * The deployments that serve an endpoint of a published service, and how each is monitored.
 */
public class APIServiceEndpointMonitoring {
    public String publishedServiceId;
    public String endpointId;
    public List<DeploymentMonitoring> deployments = new ArrayList<>();

    public static class DeploymentMonitoring {
        public String deploymentId;
        public String infraId;
        public String stage;
        public List<String> versions = new ArrayList<>();
        public boolean endpointDeployed;
    }
}
