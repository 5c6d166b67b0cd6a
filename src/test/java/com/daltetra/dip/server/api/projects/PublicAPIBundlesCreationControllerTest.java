/*
 * Tests importing, preloading, checking, activating and deleting bundles on the receiving side of
 * the public API. Once per class, project BSRC gets a PostgreSQL dataset on connection design_pg
 * and standard and local variables, then bundles b1 and b2 are exported from it. The b1 archive
 * bytes are kept for upload, and b2 is read later from where export left it on disk. Each test
 * imports into its own target project. Because the bundles belong to BSRC, the imports pass
 * allowProjectKeyMismatch.
 */
package com.daltetra.dip.server.api.projects;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.BackendHarness.callMultipart;
import static com.daltetra.dip.server.api.projects.BundlesTestProjects.createProject;
import static com.daltetra.dip.server.api.projects.BundlesTestProjects.exportBundle;
import static com.daltetra.dip.server.api.projects.BundlesTestProjects.item;
import static com.daltetra.dip.server.api.projects.BundlesTestProjects.readConfig;
import static com.daltetra.dip.server.api.projects.BundlesTestProjects.writeConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonObject;

/** The automation side: bundles of project BSRC imported into other projects, preloaded and activated. */
class PublicAPIBundlesCreationControllerTest {
    /**
     * Archive of bundle b1, uploaded by several tests; it must stay unchanged between them.
     */
    static byte[] b1;
    /**
     * Key of bcre-writer, who has WRITE_CONF on some target projects and no project admin rights.
     */
    static String writerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        writerKey = BackendHarness.createUserWithKey("bcre-writer");
        createProject("BSRC", "Automation source", "admin");
        writeConfig("projects/BSRC/datasets/orders.json", "{\"type\":\"PostgreSQL\",\"params\":{\"connection\":\"design_pg\",\"table\":\"orders\"}}");
        writeConfig("projects/BSRC/variables.json", "{\"standard\":{\"env\":\"design\"},\"local\":{\"who\":\"designer\"}}");
        b1 = exportBundle("BSRC", "b1");
        // b2 is not kept in memory because its archive is read from the server's disk in
        // importsAServerArchiveAndDeletesIt.
        exportBundle("BSRC", "b2");
    }

    static String base(String projectKey) {
        return "/publicapi/projects/" + projectKey + "/bundles/imported";
    }

    /**
     * Finds the bundle with the given id in the imported list, or returns null when it is not
     * listed.
     */
    static JsonObject listed(String projectKey, String bundleId) throws Exception {
        for (var e : call("GET", base(projectKey), adminKey(), null).json().getAsJsonArray("bundles")) {
            if (e.getAsJsonObject().get("bundleId").getAsString().equals(bundleId)) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    void importsPreloadsChecksAndActivatesABundle() throws Exception {
        createProject("BDST", "Automation target", "admin", item("bcre-writer", ProjectLevelPrivilegeType.WRITE_CONF));
        // The local variables and the extra file set up here show after activation what is kept
        // and what is removed.
        writeConfig("projects/BDST/variables.json", "{\"local\":{\"who\":\"operator\"}}");
        writeConfig("projects/BDST/leftover.json", "{}");
        BackendHarness.Response r = callMultipart(base("BDST") + "/actions/importFromStream?allowProjectKeyMismatch=true", adminKey(), "b1.zip", b1);
        assertEquals(200, r.status(), r.body());
        assertEquals("b1", r.json().get("bundleId").getAsString());
        // An imported bundle is listed but not active until it is activated.
        assertFalse(listed("BDST", "b1").get("active").getAsBoolean());

        JsonObject preload = call("POST", base("BDST") + "/b1/actions/preload", adminKey(), null).json();
        assertTrue(preload.getAsJsonObject("result").get("preloaded").getAsBoolean(), preload.toString());
        assertTrue(listed("BDST", "b1").get("preloaded").getAsBoolean());

        JsonObject check = call("GET", base("BDST") + "/b1/actions/activate-check", adminKey(), null).json();
        assertFalse(check.getAsJsonObject("messages").get("error").getAsBoolean(), check.toString());
        // The check lists the connections the bundle uses, here the design_pg of the orders
        // dataset.
        assertEquals("[\"design_pg\"]", check.getAsJsonArray("usedConnections").toString());

        JsonObject activation = call("POST", base("BDST") + "/b1/actions/activate", adminKey(), null).json();
        assertTrue(activation.get("hasResult").getAsBoolean(), activation.toString());
        assertEquals("b1", activation.getAsJsonObject("result").get("bundleId").getAsString());

        JsonObject params = readConfig("projects/BDST/params.json");
        // Activation writes activeBundleState. The project key stays BDST, while the name is taken
        // from the bundle ("Automation source").
        assertEquals("b1", params.getAsJsonObject("activeBundleState").get("bundleId").getAsString());
        assertEquals("BDST", params.get("projectKey").getAsString());
        assertEquals("Automation source", params.get("name").getAsString());
        // The node's own settings stay: permissions, local variables; files not in the bundle go.
        assertEquals("bcre-writer", params.getAsJsonArray("permissions").get(0).getAsJsonObject().get("user").getAsString());
        // Standard variables come from the bundle while local ones keep the target's value: env is
        // design and who is operator.
        assertEquals("{\"standard\":{\"env\":\"design\"},\"local\":{\"who\":\"operator\"}}", readConfig("projects/BDST/variables.json").toString());
        assertEquals("orders", readConfig("projects/BDST/datasets/orders.json").getAsJsonObject("params").get("table").getAsString());
        assertNull(readConfig("projects/BDST/leftover.json"));
        assertTrue(listed("BDST", "b1").get("active").getAsBoolean());

        // The active bundle cannot be deleted.
        assertEquals(400, call("DELETE", base("BDST") + "/b1", adminKey(), null).status());
    }

    @Test
    void importsAServerArchiveAndDeletesIt() throws Exception {
        createProject("BARC", "From archive", "admin");
        // The path where export put b2's archive under DIP_HOME.
        File archive = new File(System.getenv("DIP_HOME"), "prepared_bundles/BSRC/b2/dss-bundle-BSRC-b2.zip");
        BackendHarness.Response r = call("POST", base("BARC") + "/actions/importFromArchive?allowProjectKeyMismatch=true&archivePath="
                + archive.getAbsolutePath(), adminKey(), null);
        assertEquals(200, r.status(), r.body());
        assertEquals("b2", listed("BARC", "b2").get("bundleId").getAsString());
        // Importing the same bundle into the same project a second time is refused with 400.
        assertEquals(400, call("POST", base("BARC") + "/actions/importFromArchive?allowProjectKeyMismatch=true&archivePath="
                + archive.getAbsolutePath(), adminKey(), null).status());

        assertEquals(200, call("DELETE", base("BARC") + "/b2", adminKey(), null).status());
        assertNull(listed("BARC", "b2"));
    }

    @Test
    void activationRemapsConnections() throws Exception {
        createProject("BMAP", "Remapped", "admin");
        JsonObject params = readConfig("projects/BMAP/params.json");
        // Connection remapping is stored in the target's params before import, so that design_pg
        // is read as prod_pg from then on.
        params.add("bundleContainerSettings", com.google.gson.JsonParser.parseString(
                "{\"remapping\":{\"connections\":[{\"source\":\"design_pg\",\"target\":\"prod_pg\"}]}}"));
        writeConfig("projects/BMAP/params.json", params.toString());
        assertEquals(200, callMultipart(base("BMAP") + "/actions/importFromStream?allowProjectKeyMismatch=true", adminKey(), "b1.zip", b1).status());

        JsonObject check = call("GET", base("BMAP") + "/b1/actions/activate-check", adminKey(), null).json();
        // The check already reports the remapped connection, and the remapping counts one
        // reference, the orders dataset.
        assertEquals("[\"prod_pg\"]", check.getAsJsonArray("usedConnections").toString());
        assertEquals(1, check.getAsJsonArray("connectionRemappings").get(0).getAsJsonObject().get("references").getAsInt());

        // Activation runs synchronously with async false, so hasResult is true in the first
        // response.
        assertTrue(call("POST", base("BMAP") + "/b1/actions/activate", adminKey(), "{\"async\":false}").json().get("hasResult").getAsBoolean());
        assertEquals("prod_pg", readConfig("projects/BMAP/datasets/orders.json").getAsJsonObject("params").get("connection").getAsString());
        // Activation keeps the target's bundleContainerSettings, which are not part of the bundle.
        assertTrue(readConfig("projects/BMAP/params.json").has("bundleContainerSettings"));
    }

    @Test
    void importNeedsProjectAdminAMatchingKeyAndABundle() throws Exception {
        createProject("BRULE", "Rules", "admin", item("bcre-writer", ProjectLevelPrivilegeType.WRITE_CONF));
        String base = base("BRULE");
        // WRITE_CONF is not enough: listing and import give 403 for bcre-writer.
        assertEquals(403, call("GET", base, writerKey, null).status());
        assertEquals(403, callMultipart(base + "/actions/importFromStream", writerKey, "b1.zip", b1).status());
        // The bundle is of BSRC: importing it elsewhere must be allowed explicitly.
        assertEquals(400, callMultipart(base + "/actions/importFromStream", adminKey(), "b1.zip", b1).status());
        // A body that is not a zip archive is rejected with 400.
        assertEquals(400, callMultipart(base + "/actions/importFromStream", adminKey(), "x.zip", "not a zip".getBytes()).status());
        assertEquals(400, call("POST", base + "/actions/importFromArchive?archivePath=/no/such/file.zip", adminKey(), null).status());
        // An archive path that does not exist and a relative path both give 400.
        assertEquals(400, call("POST", base + "/actions/importFromArchive?archivePath=relative.zip", adminKey(), null).status());
        // An unknown project gives 404 even for a valid archive.
        assertEquals(404, callMultipart(base("NO_SUCH") + "/actions/importFromStream", adminKey(), "b1.zip", b1).status());

        // Actions and deletion on a bundle id that was never imported give 404.
        assertEquals(404, call("GET", base + "/nope/actions/activate-check", adminKey(), null).status());
        assertEquals(404, call("POST", base + "/nope/actions/activate", adminKey(), null).status());
        assertEquals(404, call("POST", base + "/nope/actions/preload", adminKey(), null).status());
        assertEquals(404, call("DELETE", base + "/nope", adminKey(), null).status());
    }
}
