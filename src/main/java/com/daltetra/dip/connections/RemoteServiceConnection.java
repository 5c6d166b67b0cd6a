/*
 * Base of connections to outside services: params hold the endpoint URL and an optional API key,
 * subclasses may give a path for the connection test through getTestPath, and validate requires a
 * URL with a scheme and a host.
 */
package com.daltetra.dip.connections;

import java.net.URI;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.utils.ErrorContext;

/**
 * A connection to a service outside the instance (a cloud API, an LLM provider, a vector store, a
 * database server...), reached at the endpoint URL of its settings. Its test calls that endpoint: an
 * HTTP GET of the URL plus {@link #getTestPath()} for {@code http(s)} URLs, else a TCP connection to the
 * URL's host and port.
 */
public abstract class RemoteServiceConnection extends DSSConnection {
    public static class RemoteServiceParams {
        /** For example {@code https://host/api}, or {@code mongodb://host:27017}. */
        public String url;
        /** Sent as a bearer token when set; kept as given. */
        public String apiKey;
    }

    public RemoteServiceParams params = new RemoteServiceParams();

    protected RemoteServiceConnection(String type) {
        super(type);
    }

    /** What the test reads under the URL; none by default. */
    public String getTestPath() {
        // Empty means the test reads the URL itself; LLM connections return /models.
        return "";
    }

    @Override
    public void validate() {
        if (params == null || StringUtils.isBlank(params.url)) throw ErrorContext.iae("Missing 'params.url'");
        // URI.create throws its own IllegalArgumentException on malformed text, such as a URL with
        // a space, instead of the ErrorContext error.
        URI uri = URI.create(params.url);
        if (uri.getScheme() == null || uri.getHost() == null) throw ErrorContext.iaef("Not a URL with a host: %s", params.url);
    }
}
