/*
 * Holds one version's endpoint settings and works out from them the URL to call.
 */
package com.daltetra.dip.savedmodels.proxymodelversions;

import com.daltetra.dip.savedmodels.proxymodels.ProxyModelConfiguration;

/**
 * The endpoint one version of a proxy model scores with, and the formats of what is sent and answered.
 */
public class ProxyModelVersionConfiguration {
    public ProxyModelConfiguration proxyModelConfiguration;
    public String protocol;
    public String endpointName;
    /** The endpoint's URL; when none, the base URL of the model's configuration followed by the endpoint name. */
    public String endpointUrl;
    public String inputFormat = "INPUT_JSON_INSTANCES";
    public String outputFormat = "OUTPUT_JSON_PREDICTIONS";

    /**
     * A non-blank endpointUrl wins. Otherwise exactly one slash goes between the base and the
     * name, so a base of b or b/ with endpoint e both give b/e. Without a model configuration, a
     * base URL or an endpoint name, it throws.
     */
    public String resolveUrl() {
        if (endpointUrl != null && !endpointUrl.isBlank()) return endpointUrl;
        if (proxyModelConfiguration == null || proxyModelConfiguration.baseUrl == null || endpointName == null) {
            throw new IllegalArgumentException("The proxy model version names no endpoint URL");
        }
        String base = proxyModelConfiguration.baseUrl;
        return (base.endsWith("/") ? base : base + "/") + endpointName;
    }
}
