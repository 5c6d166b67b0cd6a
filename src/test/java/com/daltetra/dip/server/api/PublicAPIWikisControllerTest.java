/*
 * Exercises the project wiki routes of the public API against a started backend. An admin creates,
 * renames and attaches files to articles and reorders the wiki, while a user holding only
 * READ_CONF reads them and is refused every change. The one-time setup creates that user and both
 * projects before any test runs; articlesAttachmentAndTaxonomy works in WIKIS and rules works in
 * WIKIR, so neither sees the other's articles. Most calls go through BackendHarness.call and ok,
 * which fails on any status but 200. Attachment downloads use get instead, because they need raw
 * bytes and response headers.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonObject;

class PublicAPIWikisControllerTest {
    static final String W = "/publicapi/projects/WIKIS/wiki/";
    /**
     * Key of the wiki-reader user, set in start and used for every read-only call.
     */
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("wiki-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = p.name = "WIKIS";
        p.permissions.add(BackendHarness.item("wiki-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        // p is reused with only its key and name changed, so the same permissions list, with its
        // READ_CONF entry for wiki-reader, is passed again for WIKIR.
        p.projectKey = p.name = "WIKIR";
        BackendHarness.createProject(p);
    }

    static JsonObject ok(BackendHarness.Response r) {
        // The body is the failure message, so an unexpected status shows the server's error text.
        assertEquals(200, r.status(), r.body());
        return r.json();
    }

    static HttpResponse<byte[]> get(String path, String ifModifiedSince) throws Exception {
        // The request is built by hand so the body stays as bytes and the headers can be read; the
        // admin key is sent as the Basic user name with an empty password.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BackendHarness.baseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((adminKey() + ":").getBytes(StandardCharsets.UTF_8)));
        if (ifModifiedSince != null) b.header("If-Modified-Since", ifModifiedSince);
        return HttpClient.newHttpClient().send(b.GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void articlesAttachmentAndTaxonomy() throws Exception {
        ok(call("POST", W, adminKey(), "{\"projectKey\":\"WIKIS\",\"name\":\"Home\"}"));
        // Giving a parent places Sales under Home in the taxonomy, as asserted further down; the
        // article id comes out equal to the name.
        JsonObject child = ok(call("POST", W, adminKey(), "{\"projectKey\":\"WIKIS\",\"name\":\"Sales\",\"parent\":\"Home\"}"));
        assertEquals("Sales", child.getAsJsonObject("article").get("id").getAsString());
        // Renames the article while its id stays Sales; the payload is the article text that is
        // read back by name below.
        ok(call("PUT", W + "Sales", adminKey(), "{\"article\":{\"projectKey\":\"WIKIS\",\"id\":\"Sales\",\"name\":\"Sales figures\"},\"payload\":\"# Q1\"}"));

        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        JsonObject att = BackendHarness.callMultipart(W + "Sales/upload", adminKey(), "chart.png", png).json()
                .getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals("chart.png", att.getAsJsonObject("details").get("objectDisplayName").getAsString());

        // Read back, by name as well as by id.
        JsonObject read = ok(call("GET", W + "Sales%20figures", readerKey, null));
        assertEquals("# Q1", read.get("payload").getAsString());
        assertEquals(1, read.getAsJsonObject("article").getAsJsonArray("attachments").size());

        JsonObject wiki = ok(call("GET", W, readerKey, null));
        assertEquals("Home", wiki.get("homeArticleId").getAsString());
        assertEquals("Sales", wiki.getAsJsonArray("taxonomy").get(0).getAsJsonObject().getAsJsonArray("children").get(0).getAsJsonObject().get("id").getAsString());
        // Flattens the taxonomy to two top-level entries with Sales first and makes Sales the home
        // article; the response already holds the new order, and a later GET confirms the home.
        wiki = ok(call("PUT", W, adminKey(), "{\"projectKey\":\"WIKIS\",\"homeArticleId\":\"Sales\",\"taxonomy\":[{\"id\":\"Sales\"},{\"id\":\"Home\"}]}"));
        assertEquals("Sales", wiki.getAsJsonArray("taxonomy").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("Sales", ok(call("GET", W, adminKey(), null)).get("homeArticleId").getAsString());

        // The attachment is addressed by the smartId returned from the upload, not by its file
        // name.
        String upload = W + "Sales/uploads/" + att.get("smartId").getAsString();
        HttpResponse<byte[]> full = get(upload, null);
        assertEquals(200, full.statusCode());
        assertArrayEquals(png, full.body());
        // Only the media type before any ';' parameter is compared, so a charset suffix does not
        // fail the check.
        assertEquals("image/png", full.headers().firstValue("Content-Type").orElse("").split(";")[0]);
        String lastModified = full.headers().firstValue("Last-Modified").orElseThrow();
        // Echoing Last-Modified back as If-Modified-Since must give 304, while a much earlier date
        // gives the full 200 response.
        assertEquals(304, get(upload, lastModified).statusCode());
        assertEquals(200, get(upload, "Mon, 01 Jan 2001 00:00:00 GMT").statusCode());
    }

    @Test
    void rules() throws Exception {
        String R = "/publicapi/projects/WIKIR/wiki/";
        ok(call("POST", R, adminKey(), "{\"projectKey\":\"WIKIR\",\"name\":\"Rules\"}"));
        // The reader holds only READ_CONF, so changing the wiki, creating an article and deleting
        // one are all refused with 403.
        assertEquals(403, call("PUT", R, readerKey, "{\"projectKey\":\"WIKIR\",\"taxonomy\":[]}").status());
        assertEquals(403, call("POST", R, readerKey, "{\"projectKey\":\"WIKIR\",\"name\":\"Mine\"}").status());
        assertEquals(403, call("DELETE", R + "Rules", readerKey, null).status());
        assertEquals(404, call("GET", R + "Nowhere", readerKey, null).status());
        // The article id in the body differs from the id in the path, and that mismatch is
        // rejected with 400.
        assertEquals(400, call("PUT", R + "Rules", adminKey(), "{\"article\":{\"projectKey\":\"WIKIR\",\"id\":\"Other\"}}").status());

        ok(call("DELETE", R + "Rules", adminKey(), null));
        // After deletion, both reading the article and deleting it again report 404.
        assertEquals(404, call("GET", R + "Rules", adminKey(), null).status());
        assertEquals(404, call("DELETE", R + "Rules", adminKey(), null).status());
    }
}
