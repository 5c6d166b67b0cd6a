/*
 * Sends requests to an internal API with an API key as the HTTP Basic user name and an empty
 * password. The long constructor picks the TLS context it hands to the superclass. A context the
 * caller passes is used as is. When none is passed and certificate checks are turned off, a
 * context from trustAllContext is built instead. The short constructor uses 10 000 ms connect and
 * 120 000 ms socket timeouts. The superclass calls authenticate on each request builder to add the
 * header.
 */
package com.daltetra.common.rpc;

import java.net.Socket;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * A client that gives an API key as the user name of HTTP Basic authentication.
 */
public class APIKeyAuthAPIClient extends InternalAPIClient {
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 10000;
    private static final int DEFAULT_SOCKET_TIMEOUT_MS = 120000;
    private final String apiKey;
    protected final boolean noCheckCertificates;

    public APIKeyAuthAPIClient(String baseURL, String apiKey, boolean noCheckCertificates) {
        this(baseURL, apiKey, noCheckCertificates, null, DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_SOCKET_TIMEOUT_MS);
    }

    public APIKeyAuthAPIClient(String baseURL, String apiKey, boolean noCheckCertificates, SSLContext sslContext, int connectTimeoutMs, int socketTimeoutMs) {
        // The accept-any context is built only when sslContext is null and noCheckCertificates is
        // true; when a context is given, the flag is only stored and does not change the context.
        super(baseURL, sslContext == null && noCheckCertificates ? trustAllContext() : sslContext, connectTimeoutMs, socketTimeoutMs);
        this.apiKey = apiKey;
        this.noCheckCertificates = noCheckCertificates;
    }

    /** A context that accepts the certificate of any host. */
    private static SSLContext trustAllContext() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Every check method returns without throwing, so no chain is rejected, and the list
            // of accepted issuers is empty; the null key managers and null random source leave
            // those parts to the JSSE defaults.
            ctx.init(null, new TrustManager[] { new X509ExtendedTrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
                @Override public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);
            return ctx;
        } catch (GeneralSecurityException e) {
            // "TLS" is a standard algorithm name, so the checked exception is rethrown unchecked
            // rather than declared by the constructors.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void authenticate(HttpRequest.Builder rb) {
        // A null key adds no header. For key "abc", the text "abc:" is Base64-encoded to
        // "YWJjOg==", so the header value is "Basic YWJjOg==".
        if (apiKey != null) {
            rb.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((apiKey + ":").getBytes(StandardCharsets.UTF_8)));
        }
    }
}
