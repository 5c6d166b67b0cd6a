package com.daltetra.dip.nodeclients;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * A client of a remote deployer node, used on behalf of a user of this node: calls carry the API key
 * of the deployer settings.
 */
public abstract class AbstractDeployerClientProxyUser implements Closeable {
    protected final GeneralSettingsDAO.DeployerRef ref;
    protected final AuthCtx user;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    protected AbstractDeployerClientProxyUser(GeneralSettingsDAO.DeployerRef ref, AuthCtx user) {
        this.ref = ref;
        this.user = user;
    }

    /** Posts the file as the multipart part {@code file}; fails unless the deployer answers 2xx. */
    protected String postFile(String path, File file) throws IOException {
        String boundary = "----dip" + UUID.randomUUID().toString().replace("-", "");
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpRequest req = HttpRequest.newBuilder(URI.create(StringUtils.removeEnd(ref.nodeUrl, "/") + path))
                .header("Authorization", "Bearer " + StringUtils.defaultString(ref.apiKey))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.concat(HttpRequest.BodyPublishers.ofByteArray(head),
                        HttpRequest.BodyPublishers.ofFile(file.toPath()), HttpRequest.BodyPublishers.ofByteArray(tail)))
                .build();
        return send(req);
    }

    private String send(HttpRequest req) throws IOException {
        HttpResponse<String> resp;
        try {
            resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while calling the deployer", e);
        }
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("Deployer at " + ref.nodeUrl + " answered " + resp.statusCode() + ": " + resp.body());
        }
        return resp.body();
    }

    @Override
    public void close() {
        // Nothing is held between calls
    }

    protected static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
