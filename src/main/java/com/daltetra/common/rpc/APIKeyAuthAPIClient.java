/*
 * Authenticates every call of InternalAPIClient by sending the API key as a Basic user name with
 * an empty password. The short constructor uses the default TLS setup and fixed timeouts.
 */
package com.daltetra.common.rpc;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLContext;

/**
 * A client that gives an API key as the user name of HTTP Basic authentication.
 */
public class APIKeyAuthAPIClient extends InternalAPIClient {
    /**
     * These are the defaults of the short constructor: 10 seconds to connect, and 120 seconds for
     * each call to get its answer.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 10000;
    private static final int DEFAULT_SOCKET_TIMEOUT_MS = 120000;
    private final String apiKey;
    protected final boolean noCheckCertificates;

    public APIKeyAuthAPIClient(String baseURL, String apiKey, boolean noCheckCertificates) {
        this(baseURL, apiKey, noCheckCertificates, null, DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_SOCKET_TIMEOUT_MS);
    }

    public APIKeyAuthAPIClient(String baseURL, String apiKey, boolean noCheckCertificates, SSLContext sslContext, int connectTimeoutMs, int socketTimeoutMs) {
        super(baseURL, sslContext, connectTimeoutMs, socketTimeoutMs);
        this.apiKey = apiKey;
        this.noCheckCertificates = noCheckCertificates;
    }

    @Override
    protected void authenticate(HttpRequest.Builder rb) {
        if (apiKey != null) {
            // The key "k" is sent as the Base64 of "k:", that is, a user name with an empty
            // password. A null key sends no Authorization header at all.
            rb.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((apiKey + ":").getBytes(StandardCharsets.UTF_8)));
        }
    }
}
