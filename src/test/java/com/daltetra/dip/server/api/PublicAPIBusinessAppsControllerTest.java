/*
 * Runs the business-app endpoints: installing a zipped app, setting its permissions, and creating
 * and upgrading instances. Setup installs version 1.0 of app ba1 from an in-memory archive whose
 * one dataset is d1, then lets ba-user use the app and lets ba-creator both use it and create
 * instances. Installing a 2.0 archive whose dataset is d2 and then upgrading an instance shows
 * that the instance's content is swapped. The ok and waitFor helpers are shared with the apps
 * test, so an exact 200 is needed and running jobs are waited for.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.server.api.PublicAPIAppsControllerTest.ok;
import static com.daltetra.dip.server.api.PublicAPIAppsControllerTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.google.gson.JsonObject;

class PublicAPIBusinessAppsControllerTest {
    static final String B = "/publicapi/business-apps/";
    static String userKey, otherKey, creatorKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        userKey = BackendHarness.createUserWithKey("ba-user");
        otherKey = BackendHarness.createUserWithKey("ba-other");
        creatorKey = BackendHarness.createUserWithKey("ba-creator");
        // The archive is uploaded as multipart; installing runs as a job and is waited for before
        // permissions are set on the installed app.
        waitFor(BackendHarness.callMultipart(B + "install-from-archive", adminKey(), "ba.zip", archive("1.0", "d1")));
        ok(call("PUT", B + "ba1/settings", adminKey(), "{\"permissions\":[{\"user\":\"ba-user\",\"use\":true},"
                + "{\"user\":\"ba-creator\",\"use\":true,\"create\":true}]}"));
    }

    /**
     * Builds the archive in memory: the app descriptor carries the version, and the single dataset
     * file is named after the dataset, so two calls with different arguments differ only in
     * version and dataset.
     */
    static byte[] archive(String version, String dataset) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip stream is closed before toByteArray, since closing it writes the end of the
        // archive; bytes read earlier would be incomplete.
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            entry(zos, "business-app.json", "{\"id\":\"ba1\",\"version\":\"" + version + "\",\"name\":\"Sales app\"}");
            entry(zos, "export-manifest.json", "{\"projectKey\":\"BASRC\",\"dataStores\":[]}");
            entry(zos, "project/params.json", "{\"projectKey\":\"BASRC\",\"name\":\"Source\",\"owner\":\"admin\"}");
            entry(zos, "project/datasets/" + dataset + ".json", "{\"projectKey\":\"BASRC\",\"name\":\"" + dataset + "\",\"type\":\"Filesystem\"}");
        }
        return bytes.toByteArray();
    }

    /**
     * Writes one UTF-8 text entry and closes it so the next putNextEntry starts cleanly.
     */
    static void entry(ZipOutputStream zos, String name, String content) throws Exception {
        zos.putNextEntry(new ZipEntry(name));
        zos.write(content.getBytes(StandardCharsets.UTF_8));
        zos.closeEntry();
    }

    @Test
    void createsAnInstanceFromTheInstalledArchiveAndUpgradesIt() throws Exception {
        waitFor(call("POST", B + "ba1/instances", adminKey(), "{\"projectKey\":\"BAI1\"}"));
        // The instance gets the archive's dataset under its own project key, BAI1, not the source
        // key in the archive.
        assertEquals("BAI1", ok(call("GET", "/publicapi/projects/BAI1/datasets/d1", adminKey(), null)).json().get("projectKey").getAsString());

        waitFor(BackendHarness.callMultipart(B + "install-from-archive", adminKey(), "ba.zip", archive("2.0", "d2")));
        // Reinstalling with 2.0 first, then upgrading, reports the 1.0 it came from; d2 then
        // exists and d1 is gone.
        JsonObject upgraded = waitFor(call("POST", B + "ba1/instances/BAI1/upgrade", adminKey(), null));
        assertEquals("1.0", upgraded.get("previousVersion").getAsString());
        assertEquals(200, call("GET", "/publicapi/projects/BAI1/datasets/d2", adminKey(), null).status());
        assertEquals(404, call("GET", "/publicapi/projects/BAI1/datasets/d1", adminKey(), null).status());
        String instances = ok(call("GET", B + "ba1/instances", adminKey(), null)).body();
        assertTrue(instances.contains("\"businessAppVersion\":\"2.0\""), instances);

        // The admin may write the instance's content; a login that does not exist gives 404.
        assertTrue(ok(call("GET", B + "ba1/instances/BAI1/permissions/admin", adminKey(), null)).json().get("writeProjectContent").getAsBoolean());
        assertEquals(404, call("GET", B + "ba1/instances/BAI1/permissions/nobody", adminKey(), null).status());
    }

    @Test
    void aHolderOfTheCreateRightMakesAnInstanceWithoutTheRightToCreateProjects() throws Exception {
        // ba-creator was only given the app's create right, yet ends up able to read the new
        // project BAI2.
        waitFor(call("POST", B + "ba1/instances", creatorKey, "{\"projectKey\":\"BAI2\"}"));
        assertEquals(200, call("GET", "/publicapi/projects/BAI2", creatorKey, null).status());
    }

    @Test
    void theUnlicensedInstanceListsNoAppAndShowsSettingsWithoutPermissions() throws Exception {
        // Listing business apps returns an empty array, and opening one is refused with a
        // licensing message.
        assertEquals("[]", ok(call("GET", B, adminKey(), null)).body());
        BackendHarness.Response r = call("GET", B + "ba1", userKey, null);
        assertEquals(403, r.status());
        assertTrue(r.body().contains("not available in your license"), r.body());
        // A user with use rights can read the settings, but the permissions field is left out for
        // them.
        assertFalse(ok(call("GET", B + "ba1/settings", userKey, null)).json().has("permissions"));
    }

    @Test
    void refusesCallersWithoutRightsUnknownAppsAndProjectsThatAreNoInstance() throws Exception {
        // ba-user holds use but not create, so creating an instance is refused, as is installing
        // an archive.
        assertEquals(403, call("POST", B + "ba1/instances", userKey, "{\"projectKey\":\"BAX\"}").status());
        assertEquals(403, BackendHarness.callMultipart(B + "install-from-archive", userKey, "ba.zip", archive("3.0", "d3")).status());
        assertEquals(404, call("GET", B + "no-such-app/settings", adminKey(), null).status());
        SerializedProject p = new SerializedProject();
        p.projectKey = "BAREG";
        BackendHarness.createProject(p);
        // BAREG is an ordinary project, not an instance of ba1, so upgrading it gives 400.
        assertEquals(400, call("POST", B + "ba1/instances/BAREG/upgrade", adminKey(), null).status());
    }
}
