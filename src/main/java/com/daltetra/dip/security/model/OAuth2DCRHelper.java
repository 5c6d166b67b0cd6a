/*
 * Finds an authorization server's metadata and registers a client there over HTTP, all through one
 * shared JDK HttpClient with a 10-second connect timeout, while send adds a 30-second timeout per
 * request. discover tries the OAuth metadata path, then the OpenID one, at the scheme and
 * authority of the given URL; register posts the JSON metadata and reads client_id and
 * client_secret from the JSON answer.
 */
package com.daltetra.dip.security.model;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/**
 * OAuth2 authorization server metadata discovery (RFC 8414, then OpenID Connect discovery) and dynamic
 * client registration (RFC 7591).
 */
public class OAuth2DCRHelper {
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** What a registration gave: the client's id and secret, and the server's whole answer. */
    public static class OAuth2DCRInfo {
        public String clientId;
        public String clientSecret;
        public String registrationEndpoint;
        public JsonObject registrationResponse;
    }

    /**
     * The metadata of the authorization server of the URL: {@code /.well-known/oauth-authorization-server},
     * else {@code /.well-known/openid-configuration}, at the root of the URL's host.
     */
    public static JsonObject discover(String url) throws IOException, URISyntaxException {
        URI base = new URI(url);
        String root = base.getScheme() + "://" + base.getRawAuthority();
        IOException last = null;
        for (String path : List.of("/.well-known/oauth-authorization-server", "/.well-known/openid-configuration")) {
            HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(root + path)).GET());
            // Only 200 counts; as the JDK client follows no redirects by default, a 3xx is treated
            // as missing too.
            if (r.statusCode() == 200) return JSON.parse(r.body(), JsonObject.class);
            // A network error is thrown at once by send; only a bad status moves on to the next
            // path, and the thrown error names the last path tried.
            last = new IOException("No authorization server metadata at " + root + path + ": HTTP " + r.statusCode());
        }
        throw last;
    }

    /** Registers a client at the registration endpoint with the given metadata. */
    public static OAuth2DCRInfo register(String registrationEndpoint, JsonObject metadata) throws IOException {
        HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(registrationEndpoint))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(metadata.toString())));
        // Both 200 and 201 are accepted; the error includes the body the server sent.
        if (r.statusCode() != 200 && r.statusCode() != 201) {
            throw new IOException("Client registration at " + registrationEndpoint + " failed: HTTP " + r.statusCode() + " " + r.body());
        }
        OAuth2DCRInfo ret = new OAuth2DCRInfo();
        ret.registrationEndpoint = registrationEndpoint;
        ret.registrationResponse = JSON.parse(r.body(), JsonObject.class);
        ret.clientId = ret.registrationResponse.has("client_id") ? ret.registrationResponse.get("client_id").getAsString() : null;
        // client_secret stays null when the answer has none, while a missing client_id fails.
        ret.clientSecret = ret.registrationResponse.has("client_secret") ? ret.registrationResponse.get("client_secret").getAsString() : null;
        if (ret.clientId == null) throw new IOException("Client registration at " + registrationEndpoint + " gave no client_id");
        return ret;
    }

    private static HttpResponse<String> send(HttpRequest.Builder b) throws IOException {
        try {
            return client.send(b.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up still sees the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }
}
