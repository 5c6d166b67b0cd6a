/*
 * Holds an Elasticsearch cluster's base URL in params, and validate accepts only a non-blank http
 * or https URL before the connection is saved.
 */
package com.daltetra.dip.connections;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.utils.ErrorContext;

/**
 * A connection to an Elasticsearch cluster, by the URL of its HTTP API.
 */
public class ElasticSearchConnection extends DSSConnection {
    static final String TYPE = "ElasticSearch";

    public static class ESParams {
        /** For example {@code http://host:9200}. */
        public String url;
    }

    public ESParams params = new ESParams();

    public ElasticSearchConnection() {
        super(TYPE);
    }

    @Override
    public void validate() {
        if (params == null || StringUtils.isBlank(params.url)) throw ErrorContext.iae("Missing 'params.url'");
        if (!params.url.startsWith("http://") && !params.url.startsWith("https://")) throw ErrorContext.iaef("Not an HTTP URL: %s", params.url);
    }
}
