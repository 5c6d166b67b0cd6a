/*
 * Tests the directories-footprint API, which reports disk use under the data directory as a tree
 * of named nodes with sizes, file counts and children. The setup writes zero-filled files of known
 * sizes: 1000 bytes in a managed dataset of FOOTP, 3000 bytes in a managed folder of ORPHANED, and
 * 500 bytes in an unrelated top-level folder. Tests then find those exact byte counts in the
 * project, orphan and unknown views. get asserts 200 and parses the tree, and child picks a direct
 * child by name. One test swaps the real walk for a listing file and always undoes the swap.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class PublicAPIDataDirectoriesFootprintControllerTest {
    static final String F = "/publicapi/directories-footprint/";
    /**
     * Read from the DIP_HOME environment variable. The files written under it are expected in the
     * footprints, so it must be the directory the backend walks.
     */
    static final File HOME = new File(System.getenv("DIP_HOME"));
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("footprint-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = p.name = "FOOTP";
        p.permissions.add(BackendHarness.item("footprint-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
        write("managed_datasets/FOOTP/ds/part-0.csv", 1000);
        write("managed_folders/ORPHANED/f/data.bin", 3000);
        write("some-stray-folder/x.bin", 500);
    }

    /**
     * new byte[size] is all zeros, so each file is exactly size bytes long.
     */
    static void write(String path, int size) throws Exception {
        File f = new File(HOME, path);
        // Creates missing parent folders, ignoring the result.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
    }

    static JsonObject get(String path, String key) throws Exception {
        BackendHarness.Response r = call("GET", F + path, key, null);
        assertEquals(200, r.status(), r.body());
        return r.json();
    }

    /**
     * A linear scan over "children" by exact name. On a miss it fails with the whole node in the
     * message.
     */
    static JsonObject child(JsonObject f, String name) {
        for (JsonElement c : f.getAsJsonArray("children")) {
            if (c.getAsJsonObject().get("name").getAsString().equals(name)) return c.getAsJsonObject();
        }
        throw new AssertionError(name + " not in " + f);
    }

    @Test
    void projectFootprint() throws Exception {
        JsonObject p = get("projects/FOOTP", readerKey);
        // Project children are named by their path relative to the data directory, and the dataset
        // folder holds exactly the 1000 bytes written.
        assertEquals(1000, child(p, "managed_datasets/FOOTP").get("size").getAsLong());
        // Creating the project writes config files, so this node holds at least one.
        assertTrue(child(p, "config/projects/FOOTP").get("nbFiles").getAsLong() > 0);

        JsonObject all = get("projects", adminKey());
        // In the all-projects tree, a child is named by project key, and its size equals that
        // project's own total.
        assertEquals(p.get("size").getAsLong(), child(all, "FOOTP").get("size").getAsLong());
        // summaryOnly drops the children but keeps the same total.
        JsonObject summary = get("projects?summaryOnly=true", adminKey());
        assertFalse(summary.has("children"));
        assertEquals(all.get("size").getAsLong(), summary.get("size").getAsLong());
    }

    @Test
    void orphansUnknownAndWholeDataDirectory() throws Exception {
        JsonObject orphans = get("orphan-projects", adminKey());
        // ORPHANED is not a project, so its 3000 bytes are reported as an orphan.
        assertEquals(3000, child(orphans, "ORPHANED").get("size").getAsLong());
        // A top-level folder the backend does not know is listed under "unknown" with its 500
        // bytes.
        assertEquals(500, child(get("unknown", adminKey()), "some-stray-folder").get("size").getAsLong());
        assertTrue(child(get("global", adminKey()), "config").get("size").getAsLong() > 0);

        JsonObject all = get("all-dss", adminKey());
        long sum = 0;
        // The whole-directory total must equal the sum of its children's sizes.
        for (JsonElement c : all.getAsJsonArray("children")) sum += c.getAsJsonObject().get("size").getAsLong();
        assertEquals(sum, all.get("size").getAsLong());
        // At least 3000 bytes, because other orphan data may be present as well.
        assertTrue(child(all, "orphan-projects").get("size").getAsLong() >= 3000);
    }

    @Test
    void footprintFromADataDirectoryListing() throws Exception {
        File listing = new File(HOME, "tmp/listing.txt");
        // Each line is a size and a path, and paths are read relative to datadirRoot. The orphan
        // total is 100 + 7 = 107 from the two OLDPROJ lines, and global gets the 20-byte settings
        // file. The 5-byte path lies outside the root and is counted in neither total.
        Files.writeString(listing.toPath(), "100 /elsewhere/dss/managed_datasets/OLDPROJ/a.csv\n"
                + "20 /elsewhere/dss/config/general-settings.json\n7 /elsewhere/dss/config/projects/OLDPROJ/params.json\n"
                + "5 /not/under/root/file\n");
        String q = "?datadirListing=" + URLEncoder.encode(listing.getPath(), StandardCharsets.UTF_8) + "&datadirRoot=/elsewhere/dss";
        // Only the admin may switch the walk to a listing.
        assertEquals(403, call("POST", F + "fake-fs-walk-with-datadir-listing" + q, readerKey, null).status());
        assertEquals(200, call("POST", F + "fake-fs-walk-with-datadir-listing" + q, adminKey(), null).status());
        // The finally block undoes the fake walk even when an assertion fails, so later tests see
        // real sizes again.
        try {
            JsonObject orphans = get("orphan-projects", adminKey());
            assertEquals(107, orphans.get("size").getAsLong());
            assertEquals(20, get("global", adminKey()).get("size").getAsLong());
        } finally {
            assertEquals(200, call("POST", F + "unfake-fs-walk-with-datadir-listing", adminKey(), null).status());
        }
        // With the real walk back, the global size again exceeds the 20 bytes of the listing.
        assertTrue(get("global", adminKey()).get("size").getAsLong() > 20);
        // A listing path that does not exist makes the call answer 500.
        assertEquals(500, call("POST", F + "fake-fs-walk-with-datadir-listing?datadirListing=/no/such/listing&datadirRoot=/x", adminKey(), null).status());
    }

    @Test
    void onlyAnAdminReadsFootprintsBeyondAProject() throws Exception {
        // READ_CONF on FOOTP gives access to that project's footprint only, not to any view across
        // projects.
        for (String path : new String[] {"projects", "orphan-projects", "unknown", "all-dss", "global"}) {
            assertEquals(403, call("GET", F + path, readerKey, null).status(), path);
        }
        assertEquals(403, call("POST", F + "unfake-fs-walk-with-datadir-listing", readerKey, null).status());
        String otherKey = BackendHarness.createUserWithKey("footprint-outsider");
        // A user without access to FOOTP is refused, and a malformed project key gives 400 rather
        // than 404.
        assertEquals(403, call("GET", F + "projects/FOOTP", otherKey, null).status());
        assertEquals(400, call("GET", F + "projects/NOT-A-KEY", adminKey(), null).status());
    }
}
