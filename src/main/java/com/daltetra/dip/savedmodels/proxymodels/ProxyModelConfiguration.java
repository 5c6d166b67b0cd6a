/*
 * Plain holder of a proxy model's endpoint settings. Each version's configuration reads it to
 * build an endpoint URL from baseUrl when the version gives no URL of its own.
 */
package com.daltetra.dip.savedmodels.proxymodels;

/**
 * Where a proxy model's endpoints live: the protocol of the cloud service (SageMaker, AzureML, Vertex, Databricks...),
 * the connection holding its credentials, and the base URL its endpoints are reached under.
 */
public class ProxyModelConfiguration {
    public String protocol;
    public String connection;
    public String region;
    /** The base URL of the endpoints; a version's endpoint name is appended to it when it gives no URL of its own. */
    public String baseUrl;
}
