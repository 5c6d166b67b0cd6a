/*
 * Sends JSON, form or bodiless requests to paths under a base URL and turns the answers into
 * objects. Every public call goes through send, which builds the request, lets the subclass add
 * its credentials through authenticate, and waits for the answer. Then parseOrFail rejects any
 * status outside 2xx and parses the body with JSON. One HttpClient, built with the connect timeout
 * and the optional SSL context, serves every call. The socket timeout is the per-request default,
 * and only postObject lets a caller choose another.
 */
package com.daltetra.common.rpc;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import com.daltetra.dip.utils.JSON;

/**
 * A JSON-over-HTTP client of another node of the platform, at a base URL. A call answered with a status other
 * than 2xx fails with an {@link IOException} holding the answer.
 */
public abstract class InternalAPIClient {
    protected final String baseURL;
    private final HttpClient client;
    private final int socketTimeoutMs;

    /** The status, body and headers of an answer, whatever its status. */
    public static class ResponseStringWithHeaders {
        public int statusCode;
        public String body;
        public Map<String, List<String>> headers;
    }

    protected InternalAPIClient(String baseURL, SSLContext sslContext, int connectTimeoutMs, int socketTimeoutMs) {
        this.baseURL = baseURL;
        this.socketTimeoutMs = socketTimeoutMs;
        // The connect timeout belongs to the shared client, while the answer timeout is set on
        // each request in send.
        HttpClient.Builder b = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(connectTimeoutMs));
        // With no SSLContext given, the HttpClient keeps its default one.
        if (sslContext != null) b.sslContext(sslContext);
        this.client = b.build();
    }

    /** Adds the credentials of the client to the request. */
    protected abstract void authenticate(HttpRequest.Builder rb);

    private HttpResponse<String> send(String method, String path, String contentType, String body, int timeoutMs) throws IOException {
        // The path is appended as it is, so base URL and path must join into a valid URI, such as
        // a base without a trailing slash and a path with a leading one. A character like an
        // unencoded space makes URI.create throw IllegalArgumentException.
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(baseURL + path))
                .timeout(Duration.ofMillis(timeoutMs))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) rb.header("Content-Type", contentType);
        // Called after Content-Type is set and before build, so a subclass only has to add headers
        // to the builder.
        authenticate(rb);
        try {
            return client.send(rb.build(), HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that code further up the stack still sees the
            // interruption, even though an IOException replaces the InterruptedException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while calling " + path, e);
        }
    }

    private <T> T parseOrFail(String path, HttpResponse<String> r, Type type) throws IOException {
        // Integer division keeps only the status class. 204 / 100 is 2 and passes, while 302 / 100
        // is 3 and fails, since the client is not set to follow redirects.
        if (r.statusCode() / 100 != 2) {
            throw new IOException("Call to " + path + " failed with HTTP " + r.statusCode() + ": " + r.body());
        }
        // A Void type, or an empty or blank body as in a 204 answer, gives null without any
        // parsing.
        if (type == Void.class || r.body() == null || r.body().isBlank()) return null;
        return JSON.parse(r.body(), type);
    }

    public <T> T getToJSON(String path, Type type) throws IOException {
        return parseOrFail(path, send("GET", path, null, null, socketTimeoutMs), type);
    }

    public <T> T postObject(String path, int timeoutMs, Type type, Object body) throws IOException {
        return parseOrFail(path, send("POST", path, "application/json", JSON.json(body), timeoutMs), type);
    }

    public <T> T postObject(String path, Type type, Object body) throws IOException {
        return postObject(path, socketTimeoutMs, type, body);
    }

    /** Posts the name / value pairs as a form. */
    public <T> T postFormToJSON(String path, Type type, String... namesAndValues) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The loop stops before a name that has no value: ("a", "1", "b") sends only "a=1", and
        // ("q", "x y") sends "q=x+y".
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return parseOrFail(path, send("POST", path, "application/x-www-form-urlencoded", sb.toString(), socketTimeoutMs), type);
    }

    public void delete(String path) throws IOException {
        // The answer is only checked for a 2xx status, and Void.class skips parsing its body.
        parseOrFail(path, send("DELETE", path, null, null, socketTimeoutMs), Void.class);
    }

    /** Posts the object as JSON and answers the answer as it is, whatever its status. */
    public ResponseStringWithHeaders postObjectToStringResponseAndHeaders(String path, Object body) throws IOException {
        // Unlike the other calls, there is no status check here, so an error answer is returned to
        // the caller instead of thrown.
        HttpResponse<String> r = send("POST", path, "application/json", JSON.json(body), socketTimeoutMs);
        ResponseStringWithHeaders ret = new ResponseStringWithHeaders();
        ret.statusCode = r.statusCode();
        ret.body = r.body();
        ret.headers = r.headers().map();
        return ret;
    }
}
