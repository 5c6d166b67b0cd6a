/*
 * Sends HTTP requests to another node's base URL and returns the response body as a string or as
 * parsed JSON. Each call builds its request with request(path), which subclasses override to add
 * headers. It then goes through the private send, which turns a non-2xx status into
 * NodeCallException. The public helpers differ only in HTTP method, content type and body
 * encoding.
 */
package com.daltetra.dip.nodeclients;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Calls the public API of another node of the platform (a deployer, an automation node, an API
 * node) over HTTP, with an API key as a Bearer token; an answer other than 2xx fails with the node's
 * message.
 */
public class NodeHTTPClient implements Closeable {
    private final String baseUrl;
    private final String apiKey;
    /**
     * Each instance owns its own HttpClient with a 30 s connect timeout; close does nothing to it.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    public static class NodeCallException extends IOException {
        /**
         * The HTTP status is kept so callers can tell, for example, a 404 from a 500 without
         * parsing the message.
         */
        public final int status;

        public NodeCallException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public NodeHTTPClient(String baseUrl, String apiKey) {
        if (StringUtils.isBlank(baseUrl)) throw new IllegalArgumentException("No node URL");
        this.baseUrl = StringUtils.removeEnd(baseUrl, "/");
        this.apiKey = apiKey;
    }

    protected HttpRequest.Builder request(String path) {
        // Each request may take up to 10 minutes; a blank key sends no Authorization header.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofMinutes(10));
        if (StringUtils.isNotBlank(apiKey)) b.header("Authorization", "Bearer " + apiKey);
        return b;
    }

    private String send(HttpRequest req) throws IOException {
        HttpResponse<String> resp;
        try {
            resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // The interrupt flag is set again before wrapping, so code further up still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted calling " + req.uri(), e);
        }
        // Integer division keeps the hundreds: 204 gives 2 and passes, while 302 gives 3 and 404
        // gives 4, and both fail. HttpClient does not follow redirects by default, so a 3xx ends
        // here.
        if (resp.statusCode() / 100 != 2) {
            String msg = resp.body();
            try {
                // A JSON object with a string "message" replaces the raw body, so {"message":"Not
                // found"} ends the error text with "Not found"; a non-JSON body or other JSON
                // keeps the raw body.
                JsonElement e = JsonParser.parseString(msg);
                if (e.isJsonObject() && e.getAsJsonObject().has("message")) msg = e.getAsJsonObject().get("message").getAsString();
            } catch (RuntimeException ignored) {
                // not a JSON error body
            }
            // Only the URI path goes into the message; the query string is left out.
            throw new NodeCallException(resp.statusCode(), "Node " + baseUrl + " answered HTTP " + resp.statusCode() + " to "
                    + req.method() + " " + req.uri().getPath() + ": " + msg);
        }
        return resp.body();
    }

    public String get(String path) throws IOException {
        return send(request(path).GET().build());
    }

    public <T> T getJSON(String path, Class<T> clazz) throws IOException {
        return JSON.parse(get(path), clazz);
    }

    public String send(String method, String path, Object body) throws IOException {
        // A null body is sent as the empty string and a String is sent unchanged; anything else is
        // serialised by JSON.json. The content type is always application/json.
        String json = body == null ? "" : body instanceof String s ? s : JSON.json(body);
        return send(request(path).header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(json)).build());
    }

    public <T> T postJSON(String path, Object body, Class<T> clazz) throws IOException {
        return JSON.parse(send("POST", path, body), clazz);
    }

    /** Posts a form-encoded body ({@code a=1&b=2}). */
    public String postForm(String path, String form) throws IOException {
        // The form text is sent exactly as given, so the caller must encode it.
        return send(request(path).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build());
    }

    /** Posts the file as the multipart field {@code file}. */
    public String postFile(String path, File file) throws IOException {
        // A random boundary makes it unlikely that the file bytes contain the delimiter.
        String boundary = "----dip" + UUID.randomUUID();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The whole file is read into memory, and its part is labelled application/zip whatever
        // the file is.
        bos.write(Files.readAllBytes(file.toPath()));
        bos.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(request(path).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(bos.toByteArray())).build());
    }

    /**
     * Nothing is released: the HttpClient is left to the garbage collector.
     */
    @Override
    public void close() {
    }
}
