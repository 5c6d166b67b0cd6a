/*
 * Carries one proxy model version's identity, the location of its endpoint and its computed model
 * status for the design-node listing.
 */
package com.daltetra.dip.unifiedmonitoring.payloads;

import com.daltetra.dip.unifiedmonitoring.ModelStatus;

/**
 * A version of a proxy model (a model served by an endpoint outside), where its endpoint is, and its model status.
 */
public class UnifiedMonitoringProxySMVWithModelStatus {
    public String projectKey;
    public String savedModelId;
    public String savedModelName;
    public String versionId;
    /**
     * protocol, endpointName and endpointUrl stay null when the version has no
     * proxy_model_version.json; endpointUrl also stays null when its URL cannot be resolved.
     */
    public String protocol;
    public String endpointName;
    public String endpointUrl;
    public ModelStatus modelStatus;
}
