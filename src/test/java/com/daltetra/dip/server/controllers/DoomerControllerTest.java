/*
 * Exercises the /api/doomer data-directory routes against one running backend. The first test
 * exports project DOOMP as a zip, deletes it, then re-imports it from the same bytes. Other tests
 * export a single file, list the data directory, reject an import whose entry escapes the data
 * directory, and use fix-subgits to give back a project folder its deleted .git repository. The
 * harness is started once in start, which also creates DOOMP. The round trip must export before it
 * deletes, because the zip is the only copy the import has.
 */
package com.daltetra.dip.server.controllers;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;

class DoomerControllerTest {
    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        SerializedProject p = new SerializedProject();
        p.projectKey = "DOOMP";
        p.name = "Doomed";
        BackendHarness.createProject(p);
    }

    /**
     * Builds the request directly so the body is the zip byte array unchanged, and wraps the
     * status and string body in the harness Response that the other helpers return.
     */
    static BackendHarness.Response massImport(byte[] zip) throws Exception {
        HttpRequest r = HttpRequest.newBuilder(URI.create(BackendHarness.baseUrl() + "/api/doomer/mass-import"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((adminKey() + ":").getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.ofByteArray(zip)).build();
        HttpResponse<String> resp = HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString());
        return new BackendHarness.Response(resp.statusCode(), resp.body());
    }

    static BackendHarness.Response massDelete(String path) throws Exception {
        // The paths parameter is a URL-encoded JSON array with one object; for
        // config/projects/DOOMP it carries [{"path":"config/projects/DOOMP"}].
        String paths = URLEncoder.encode("[{\"path\":\"" + path + "\"}]", StandardCharsets.UTF_8);
        return call("POST", "/api/doomer/mass-delete?paths=" + paths, adminKey(), null);
    }

    @Test
    void massExportDeleteAndImportBackAProject() throws Exception {
        // Exporting a directory yields a zip whose entry names are paths relative to the data
        // directory, and the project's .git folder is included, as asserted below.
        byte[] zip = BackendHarness.download("/api/doomer/mass-export?path=config/projects/DOOMP", adminKey());
        List<String> names = new ArrayList<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Only the entry names are collected; the entry contents are never read.
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertTrue(names.contains("config/projects/DOOMP/params.json"), names.toString());
        assertTrue(names.contains("config/projects/DOOMP/.git/HEAD"), names.toString());

        assertEquals(200, massDelete("config/projects/DOOMP").status());
        // Once the folder is gone, the public API no longer finds the project.
        assertEquals(404, call("GET", "/publicapi/projects/DOOMP", adminKey(), null).status());

        BackendHarness.Response r = massImport(zip);
        assertEquals(200, r.status(), r.body());
        // The import answers a number as its body, and it must not be below the count of exported
        // entries.
        assertTrue(Long.parseLong(r.body()) >= names.size(), r.body());
        // The name read back is the one set in start, so the project came back from the zip
        // content.
        assertEquals("Doomed", call("GET", "/publicapi/projects/DOOMP", adminKey(), null).json().get("name").getAsString());
    }

    @Test
    void singleFileExportAndListing() throws Exception {
        // A single-file export answers the raw file bytes, not a zip, so they are read as UTF-8
        // text and searched for a property key.
        String props = new String(BackendHarness.download("/api/doomer/mass-export?path=config/dip.properties", adminKey()), StandardCharsets.UTF_8);
        assertTrue(props.contains("dku.backend.port"), props);
        // A path that is absent from the data directory answers 500, not 404.
        assertEquals(500, call("GET", "/api/doomer/mass-export?path=nothing-here", adminKey(), null).status());
        assertTrue(call("GET", "/api/doomer/list-datadir", adminKey(), null).body().contains("{\"path\":\"config\"}"));
    }

    @Test
    void importRefusesEntriesOutsideTheDataDirectory() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            // The entry name climbs one level above the data directory. The import must refuse the
            // whole zip with 400 and write nothing at that resolved location.
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write("x".getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
        assertEquals(400, massImport(bos.toByteArray()).status());
        assertFalse(new File(ApplicationConfigurator.getBaseFolder(), "../escaped.txt").exists());
    }

    @Test
    void fixSubgitsGivesAProjectFolderItsRepositoryBack() throws Exception {
        SerializedProject p = new SerializedProject();
        p.projectKey = "DOOMGIT";
        p.name = "DOOMGIT";
        BackendHarness.createProject(p);
        File git = ApplicationConfigurator.getFile("config", "projects", "DOOMGIT", ".git");
        assertEquals(200, massDelete("config/projects/DOOMGIT/.git").status());
        assertFalse(git.exists());
        // fix-subgits takes no parameters. Afterwards HEAD exists again and the project's git log
        // route answers 200, so the repository is usable.
        assertEquals(200, call("POST", "/api/doomer/fix-subgits", adminKey(), null).status());
        assertTrue(new File(git, "HEAD").isFile());
        assertEquals(200, call("GET", "/publicapi/projects/DOOMGIT/git/actions/log", adminKey(), null).status());
    }
}
