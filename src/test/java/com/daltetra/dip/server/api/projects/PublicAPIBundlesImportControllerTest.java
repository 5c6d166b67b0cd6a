/*
 * Tests the public endpoints that create a new project from an exported bundle, either uploaded as
 * a multipart file or read from an archive path on the server. The shared setup starts the backend
 * once, makes a project-creator user and a plain user, builds the design project BIMP with one
 * permission item for the plain user, and exports its bundle r1. The exported bytes are kept in a
 * static field and reused by every upload. Each test checks the HTTP status, then reads the
 * created project's params.json to confirm owner, name, active bundle and permissions. Each test
 * uses its own target key so the tests don't collide on the one running server.
 */
package com.daltetra.dip.server.api.projects;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.BackendHarness.callMultipart;
import static com.daltetra.dip.server.api.projects.BundlesTestProjects.createProject;
import static com.daltetra.dip.server.api.projects.BundlesTestProjects.exportBundle;
import static com.daltetra.dip.server.api.projects.BundlesTestProjects.item;
import static com.daltetra.dip.server.api.projects.BundlesTestProjects.readConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonObject;

class PublicAPIBundlesImportControllerTest {
    /**
     * Zip bytes of bundle r1, exported once in setup; every upload test sends these same bytes.
     */
    static byte[] r1;
    static String creatorKey, plainKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        creatorKey = BundlesTestProjects.createProjectCreatorWithKey("bimp-creator");
        plainKey = BackendHarness.createUserWithKey("bimp-plain");
        // BIMP gives bimp-plain WRITE_CONF, so the READ_ONLY import can show that privilege cut
        // down to READ_CONF.
        createProject("BIMP", "Imported", "admin", item("bimp-plain", ProjectLevelPrivilegeType.WRITE_CONF));
        // The archive test also relies on this export having left its zip under DIP_HOME at
        // prepared_bundles/BIMP/r1.
        r1 = exportBundle("BIMP", "r1");
    }

    @Test
    void createsAProjectFromAnUploadedBundle() throws Exception {
        // The creator's key makes bimp-creator the owner, and READ_ONLY decides how BIMP's
        // permission items are carried over.
        BackendHarness.Response r = callMultipart("/publicapi/projectsFromBundle/?projectKey=BIMP_AUTO&permissionsPropagationPolicy=READ_ONLY",
                creatorKey, "r1.zip", r1);
        assertEquals(200, r.status(), r.body());
        assertEquals("BIMP_AUTO", r.json().get("projectKey").getAsString());

        JsonObject params = readConfig("projects/BIMP_AUTO/params.json");
        assertEquals("bimp-creator", params.get("owner").getAsString());
        assertEquals("Imported", params.get("name").getAsString());
        // A bundleId in activeBundleState shows the uploaded bundle was activated, not just
        // stored.
        assertEquals("r1", params.getAsJsonObject("activeBundleState").get("bundleId").getAsString());
        // READ_ONLY gives the design project's permission items, reduced to reading.
        JsonObject perm = params.getAsJsonArray("permissions").get(0).getAsJsonObject();
        assertEquals("bimp-plain", perm.get("user").getAsString());
        assertEquals("[\"READ_CONF\"]", perm.getAsJsonArray("privileges").toString());
        // The creator owns the project, so manages its bundles.
        assertTrue(call("GET", "/publicapi/projects/BIMP_AUTO/bundles/imported", creatorKey, null).json()
                .getAsJsonArray("bundles").get(0).getAsJsonObject().get("active").getAsBoolean());
    }

    @Test
    void createsAProjectFromAServerArchive() throws Exception {
        // DIP_HOME must be set in the test environment; the path is where the r1 export of BIMP is
        // expected to be.
        File archive = new File(System.getenv("DIP_HOME"), "prepared_bundles/BIMP/r1/dss-bundle-BIMP-r1.zip");
        // No permissionsPropagationPolicy is given here, and the empty permissions list asserted
        // below shows that nothing carries over from BIMP.
        BackendHarness.Response r = call("POST", "/publicapi/projectsFromBundle/fromArchive?projectKey=BIMP_ARCH&archivePath="
                + archive.getAbsolutePath(), adminKey(), null);
        assertEquals(200, r.status(), r.body());
        JsonObject params = readConfig("projects/BIMP_ARCH/params.json");
        assertEquals("r1", params.getAsJsonObject("activeBundleState").get("bundleId").getAsString());
        assertTrue(params.getAsJsonArray("permissions").isEmpty());
    }

    @Test
    void onlyProjectCreatorsCreateNewProjects() throws Exception {
        // A user without the project creation right gets 403 on both forms. With /tmp/x.zip, the
        // check fails before the archive path is ever used.
        assertEquals(403, callMultipart("/publicapi/projectsFromBundle/?projectKey=BIMP_NO", plainKey, "r1.zip", r1).status());
        assertEquals(403, call("POST", "/publicapi/projectsFromBundle/fromArchive?archivePath=/tmp/x.zip", plainKey, null).status());
        // The bundle's own key is taken by its design project.
        assertEquals(400, callMultipart("/publicapi/projectsFromBundle/", creatorKey, "r1.zip", r1).status());
        // A body that is not a zip gives 400, and the next line checks that no params.json for
        // BIMP_BAD was left behind.
        assertEquals(400, callMultipart("/publicapi/projectsFromBundle/?projectKey=BIMP_BAD", creatorKey, "x.zip", "not a zip".getBytes()).status());
        assertEquals(null, readConfig("projects/BIMP_BAD/params.json"));
    }
}
