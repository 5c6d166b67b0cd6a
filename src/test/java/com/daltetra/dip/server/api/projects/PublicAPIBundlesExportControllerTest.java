/*
 * Tests exporting, listing, downloading, publishing and deleting bundles of project BEXP through
 * the public API. Once per class, BEXP gets a writer and a project admin, a standard variable and
 * one dataset, which the exports then contain. Every test uses its own bundle id, because the same
 * id cannot be exported twice. The last test changes a global project-standards setting and sets
 * it back in a finally block so that later tests are not affected.
 */
package com.daltetra.dip.server.api.projects;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.server.api.projects.BundlesTestProjects.createProject;
import static com.daltetra.dip.server.api.projects.BundlesTestProjects.item;
import static com.daltetra.dip.server.api.projects.BundlesTestProjects.readConfig;
import static com.daltetra.dip.server.api.projects.BundlesTestProjects.writeConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonObject;

class PublicAPIBundlesExportControllerTest {
    static final String BASE = "/publicapi/projects/BEXP/bundles";
    /**
     * writerKey holds WRITE_CONF and projectAdminKey holds project ADMIN on BEXP; the tests show
     * which of them may list, export and publish.
     */
    static String writerKey, projectAdminKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        writerKey = BackendHarness.createUserWithKey("bexp-writer");
        projectAdminKey = BackendHarness.createUserWithKey("bexp-padmin");
        createProject("BEXP", "Export source", "admin", item("bexp-writer", ProjectLevelPrivilegeType.WRITE_CONF),
                item("bexp-padmin", ProjectLevelPrivilegeType.ADMIN));
        // The version variable, 1.2, is what the release notes template below expands to.
        writeConfig("projects/BEXP/variables.json", "{\"standard\":{\"version\":\"1.2\"}}");
        writeConfig("projects/BEXP/datasets/d1.json", "{\"type\":\"PostgreSQL\",\"params\":{\"connection\":\"pg\"}}");
    }

    @Test
    void exportsListsDownloadsAndDeletesABundle() throws Exception {
        // The release notes are URL-encoded as "Release ${version}", and the details show them
        // stored with the variable already replaced: "Release 1.2".
        BackendHarness.Response r = call("PUT", BASE + "/exported/v1?releaseNotes=Release%20$%7Bversion%7D", adminKey(), null);
        assertEquals(200, r.status(), r.body());

        JsonObject listed = listed("v1");
        assertEquals("BUILT", listed.get("state").getAsString());

        JsonObject details = call("GET", BASE + "/exported/v1", adminKey(), null).json();
        assertEquals("Release 1.2", details.getAsJsonObject("exportManifest").getAsJsonObject("userInfo").get("releaseNotes").getAsString());
        assertEquals("BEXP", details.getAsJsonObject("exportManifest").get("projectKey").getAsString());
        assertTrue(details.getAsJsonArray("configFiles").toString().contains("datasets/d1.json"), details.toString());

        List<String> entries = BundlesTestProjects.zipEntries(BackendHarness.download(BASE + "/exported/v1/archive", adminKey()));
        // The archive holds the manifest at its root and the project's config files under
        // project_config/.
        assertTrue(entries.containsAll(List.of("export-manifest.json", "project_config/params.json", "project_config/variables.json",
                "project_config/datasets/d1.json")), entries.toString());

        assertEquals(200, call("DELETE", BASE + "/exported/v1", adminKey(), null).status());
        assertEquals(404, call("GET", BASE + "/exported/v1", adminKey(), null).status());
        // Once deleted, the bundle is gone from both its detail endpoint and the listing.
        assertNull(listed("v1"));
    }

    static JsonObject listed(String bundleId) throws Exception {
        for (var e : call("GET", BASE + "/exported", adminKey(), null).json().getAsJsonArray("bundles")) {
            if (e.getAsJsonObject().get("bundleId").getAsString().equals(bundleId)) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    void publishesABundleToTheProjectDeployer() throws Exception {
        assertEquals(200, call("PUT", BASE + "/exported/vpub", adminKey(), null).status());
        // A project admin who may not create published projects may not publish.
        assertEquals(403, call("POST", BASE + "/vpub/publish?publishedProjectKey=BEXP_PUB", projectAdminKey, null).status());

        BackendHarness.Response r = call("POST", BASE + "/vpub/publish?publishedProjectKey=BEXP_PUB", adminKey(), null);
        assertEquals(200, r.status(), r.body());
        assertEquals("BEXP_PUB", r.json().get("publishedItemId").getAsString());
        // Publishing makes a published-project config that lists the bundle as a package and
        // copies its archive under project-deployer/published-bundles.
        JsonObject published = readConfig("project-deployer/published-projects/BEXP_PUB.json");
        assertEquals("vpub", published.getAsJsonArray("packages").get(0).getAsJsonObject().get("id").getAsString());
        assertTrue(new File(System.getenv("DIP_HOME"), "project-deployer/published-bundles/BEXP_PUB/vpub.zip").isFile());
        assertEquals("BEXP_PUB", call("GET", BASE + "/exported/vpub", adminKey(), null).json()
                .getAsJsonObject("publishedBundleState").get("publishedProjectKey").getAsString());

        // Publishing the same bundle to the same published project again gives 400.
        assertEquals(400, call("POST", BASE + "/vpub/publish?publishedProjectKey=BEXP_PUB", adminKey(), null).status());
    }

    @Test
    void bundlesNeedProjectAdminAndAnExistingBundle() throws Exception {
        // WRITE_CONF gets 403 for both listing and export, while project ADMIN may list.
        assertEquals(403, call("GET", BASE + "/exported", writerKey, null).status());
        assertEquals(403, call("PUT", BASE + "/exported/w1", writerKey, null).status());
        assertEquals(200, call("GET", BASE + "/exported", projectAdminKey, null).status());

        assertEquals(404, call("GET", BASE + "/exported/nope", adminKey(), null).status());
        assertEquals(404, call("GET", BASE + "/exported/nope/archive", adminKey(), null).status());
        assertEquals(404, call("DELETE", BASE + "/exported/nope", adminKey(), null).status());
        assertEquals(404, call("PUT", "/publicapi/projects/NO_SUCH/bundles/exported/v1", adminKey(), null).status());

        assertEquals(200, call("PUT", BASE + "/exported/twice", adminKey(), null).status());
        // Exporting a second bundle with an id that already exists gives 400.
        assertEquals(400, call("PUT", BASE + "/exported/twice", adminKey(), null).status());
    }

    @Test
    void skippingProjectStandardsChecksNeedsTheSetting() throws Exception {
        String skip = BASE + "/exported/nochecks?evaluateProjectStandardsChecks=false";
        // Without canSkipProjectStandardsChecks, asking to skip the checks is refused with 400.
        assertEquals(400, call("PUT", skip, adminKey(), null).status());
        writeConfig("project-standards/general-parameters.json", "{\"canSkipProjectStandardsChecks\":true}");
        // The setting is global and not per project, so the finally block sets it back to false
        // even when an assertion fails.
        try {
            assertEquals(200, call("PUT", skip, adminKey(), null).status());
            assertEquals(false, call("GET", BASE + "/exported/nochecks", adminKey(), null).json()
                    .getAsJsonObject("exportManifest").get("projectStandardsChecksEvaluated").getAsBoolean());
        } finally {
            writeConfig("project-standards/general-parameters.json", "{\"canSkipProjectStandardsChecks\":false}");
        }
    }
}
