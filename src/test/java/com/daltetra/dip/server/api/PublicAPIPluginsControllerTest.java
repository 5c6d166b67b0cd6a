/*
 * Tests the plugins API end to end. It installs and updates plugins from zip archives, from git
 * repositories and from a store stub run as a python3 process. It edits files of development
 * plugins and drives their git remote: push, pull, branches and resets. It also checks that usages
 * block deletion, that plugin code environments are created, and that privileges and unknown ids
 * are answered properly. Plugins are built on the fly: zip packs a plugin.json with one mandatory
 * host param, and the git helpers make a bare remote plus a working clone. Asynchronous actions go
 * through waitFuture, which polls the futures endpoint. All tests share one backend; the code-env
 * and rules tests refer to pzip, which the zip test installs.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.BackendHarness.callMultipart;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.BackendHarness.Response;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

class PublicAPIPluginsControllerTest {
    /**
     * Base of every plugin URL; plugin ids and sub-paths are appended directly to it.
     */
    static final String P = "/publicapi/plugins/";
    /**
     * Key of a user created without plugin rights. rules uses it to show that every call is
     * refused with 403.
     */
    static String plainKey;
    /**
     * Static, so one temp directory serves the whole class. Each test uses its own sub-folder
     * names inside it.
     */
    @TempDir static Path tmp;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        plainKey = BackendHarness.createUserWithKey("plugins-plain");
    }

    /**
     * Declares a single mandatory param named host. The settings test relies on this: saving a
     * config without host gives a warning.
     */
    static String pluginJson(String id, String version) {
        return "{\"id\":\"" + id + "\",\"version\":\"" + version + "\",\"meta\":{\"label\":\"" + id + "\"},\"params\":[{\"name\":\"host\",\"mandatory\":true}]}";
    }

    /**
     * Every entry sits under an <id>/ folder, and each extra file holds "x". Closing the
     * ZipOutputStream writes the archive's central directory, so the bytes are read only after the
     * try block.
     */
    static byte[] zip(String id, String version, String... extraFiles) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            zos.putNextEntry(new ZipEntry(id + "/plugin.json"));
            zos.write(pluginJson(id, version).getBytes());
            for (String f : extraFiles) {
                zos.putNextEntry(new ZipEntry(id + "/" + f));
                zos.write("x".getBytes());
            }
        }
        return out.toByteArray();
    }

    /**
     * Fetches the full listing on every call and returns the matching entry, or null once the
     * plugin is gone.
     */
    static JsonObject listed(String id) throws Exception {
        for (var e : JSON.parse(call("GET", P, adminKey(), null).body(), com.google.gson.JsonArray.class)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * Polls up to 900 times at 100 ms, about 90 seconds in all. It fails at once if the future
     * reports an error, and returns result as soon as hasResult is true.
     */
    static JsonObject waitFuture(Response r) throws Exception {
        assertEquals(200, r.status(), r.body());
        JsonObject f = r.json();
        for (int i = 0; i < 900; i++) {
            if (f.get("hasResult").getAsBoolean()) return f.getAsJsonObject("result");
            assertTrue(!f.has("error") || f.get("error").isJsonNull(), f.toString());
            Thread.sleep(100);
            f = call("GET", "/publicapi/futures/" + f.get("jobId").getAsString(), adminKey(), null).json();
        }
        throw new AssertionError("future not done");
    }

    /**
     * Makes a bare repository as origin and a working repo on master that points to it through a
     * file URI, then pushes the first commit. The returned Git is open, and the caller closes it.
     */
    static Git repoWithPlugin(File work, File bare, String id, String version) throws Exception {
        Git.init().setBare(true).setDirectory(bare).call().close();
        Git git = Git.init().setDirectory(work).setInitialBranch("master").call();
        git.remoteAdd().setName("origin").setUri(new org.eclipse.jgit.transport.URIish(bare.toURI().toString())).call();
        commitPlugin(git, id, version);
        return git;
    }

    /**
     * Writes plugin/plugin.json, matching the gitSubpath "plugin" used at install. It commits with
     * the version as message and pushes master, so the remote always holds the latest version.
     */
    static void commitPlugin(Git git, String id, String version) throws Exception {
        File f = new File(git.getRepository().getWorkTree(), "plugin/plugin.json");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), pluginJson(id, version));
        git.add().addFilepattern(".").call();
        git.commit().setMessage(version).call();
        git.push().setRemote("origin").add("master").call();
    }

    @Test
    void installFromZipThenListDownloadSettingsAndUpdate() throws Exception {
        Response r = callMultipart(P + "actions/installFromZip", adminKey(), "pz.zip", zip("pzip", "1.0"));
        assertEquals(200, r.status(), r.body());
        assertTrue(r.json().get("success").getAsBoolean());
        assertEquals("1.0", listed("pzip").get("version").getAsString());
        // A zip install is not a development plugin.
        assertEquals(false, listed("pzip").get("isDev").getAsBoolean());

        List<String> entries = new ArrayList<>();
        // The download is a zip holding exactly the one entry that was installed.
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(BackendHarness.download(P + "pzip/download", adminKey())))) {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) entries.add(e.getName());
        }
        assertEquals(List.of("pzip/plugin.json"), entries);

        // The config lacks the mandatory host, so the save sets warning.
        JsonObject saved = call("POST", P + "pzip/settings", adminKey(), "{\"config\":{\"other\":1}}").json();
        assertTrue(saved.get("warning").getAsBoolean(), saved.toString());
        // The future variant of the settings save reports no messages once host is set.
        assertEquals(0, waitFuture(call("PUT", P + "pzip/settings/future", adminKey(), "{\"config\":{\"host\":\"h\"}}")).getAsJsonArray("messages").size());
        JsonObject settings = call("GET", P + "pzip/settings", adminKey(), null).json();
        assertEquals("h", settings.getAsJsonObject("config").get("host").getAsString());
        assertEquals("host", settings.getAsJsonArray("params").get(0).getAsJsonObject().get("name").getAsString());

        // a second install is refused: it must be an update
        assertEquals(500, callMultipart(P + "actions/installFromZip", adminKey(), "pz.zip", zip("pzip", "2.0")).status());
        // The update goes through the future endpoint, so waitFuture polls until it is done.
        assertTrue(waitFuture(callMultipart(P + "pzip/actions/future/updateFromZip", adminKey(), "pz.zip", zip("pzip", "2.0"))).get("success").getAsBoolean());
        assertEquals("2.0", listed("pzip").get("version").getAsString());
    }

    @Test
    void installAndUpdateFromGit() throws Exception {
        File bare = tmp.resolve("pgit.git").toFile();
        try (Git git = repoWithPlugin(tmp.resolve("pgit-work").toFile(), bare, "pgitinst", "1.0")) {
            // The file URI of the bare repository. gitSubpath points at the folder where
            // commitPlugin writes plugin.json.
            String body = "{\"gitRepositoryUrl\":\"" + bare.toURI() + "\",\"gitCheckout\":\"master\",\"gitSubpath\":\"plugin\"}";
            assertTrue(waitFuture(call("POST", P + "actions/installFromGit", adminKey(), body)).get("success").getAsBoolean());
            assertEquals("1.0", listed("pgitinst").get("version").getAsString());
            commitPlugin(git, "pgitinst", "1.1");
            // no repository given: the one recorded at install is used
            assertTrue(waitFuture(call("POST", P + "pgitinst/actions/updateFromGit", adminKey(), "{}")).get("success").getAsBoolean());
            assertEquals("1.1", listed("pgitinst").get("version").getAsString());
        }
    }

    @Test
    void installFromStore() throws Exception {
        Path storeDir = Files.createDirectories(tmp.resolve("store"));
        Files.write(storeDir.resolve("pstore.zip"), zip("pstore", "3.0"));
        // Needs python3 and the stub at ../stubs relative to the working directory. With --port 0
        // the stub's first output line carries the port as its second word.
        Process store = new ProcessBuilder("python3", new File("../stubs/plugin_store_stub.py").getAbsolutePath(), "--port", "0", "--dir", storeDir.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            String port = new BufferedReader(new InputStreamReader(store.getInputStream())).readLine().split(" ")[1];
            // The store URL is written into general settings inside a write transaction. It must
            // be committed before the install call can see it.
            try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
                GeneralSettingsDAO dao = SpringUtils.getBean(GeneralSettingsDAO.class);
                GeneralSettingsDAO.GeneralSettings gs = dao.read();
                gs.pluginStoreUrl = "http://localhost:" + port;
                dao.save(gs);
                t.commit("Plugin store");
            }
            Response r = call("POST", P + "actions/installFromStore", adminKey(), "{\"pluginId\":\"pstore\"}");
            assertTrue(r.json().get("success").getAsBoolean(), r.body());
            assertEquals("3.0", listed("pstore").get("version").getAsString());
            // Replacing the zip in the store directory is enough for updateFromStore to fetch 3.1.
            Files.write(storeDir.resolve("pstore.zip"), zip("pstore", "3.1"));
            assertTrue(call("POST", P + "pstore/actions/updateFromStore", adminKey(), null).json().get("success").getAsBoolean());
            assertEquals("3.1", listed("pstore").get("version").getAsString());
            // A plugin id that the store does not hold gives 404.
            assertEquals(404, call("POST", P + "actions/installFromStore", adminKey(), "{\"pluginId\":\"absent\"}").status());
        } finally {
            // Runs in finally, so the stub process does not outlive a failing test.
            store.destroy();
        }
    }

    @Test
    void moveToDevAndEditFiles() throws Exception {
        assertEquals(200, callMultipart(P + "actions/installFromZip", adminKey(), "p.zip", zip("pmove", "1.0")).status());
        // Turns the zip install into a development plugin. The file-editing endpoints below are
        // called on it.
        assertEquals(200, call("POST", P + "pmove/actions/moveToDev", adminKey(), null).status());
        assertTrue(listed("pmove").get("isDev").getAsBoolean());

        String D = P + "pmove/";
        // The raw body becomes the file's text, and é reads back unchanged.
        assertEquals(200, call("POST", D + "contents/python-lib/a.py", adminKey(), "print('é')").status());
        assertEquals("print('é')", call("GET", D + "contents/python-lib/a.py", adminKey(), null).body());
        // The details endpoint wraps the same text in a data field.
        assertEquals("print('é')", call("GET", D + "details/python-lib/a.py", adminKey(), null).json().get("data").getAsString());
        assertEquals(200, call("POST", D + "folders/resource", adminKey(), null).status());
        // rename takes only a new name inside the same directory; move takes a full new path.
        // After these two calls python-lib is left empty.
        assertEquals(200, call("POST", D + "contents-actions/rename", adminKey(), "{\"oldPath\":\"python-lib/a.py\",\"newName\":\"b.py\"}").status());
        assertEquals(200, call("POST", D + "contents-actions/move", adminKey(), "{\"oldPath\":\"python-lib/b.py\",\"newPath\":\"resource/b.py\"}").status());
        assertEquals(200, call("DELETE", D + "contents/python-lib", adminKey(), null).status());
        String tree = call("GET", D + "contents", adminKey(), null).body();
        // The tree shows the moved file and no .git entry.
        assertTrue(tree.contains("\"resource/b.py\"") && !tree.contains("python-lib") && !tree.contains(".git\""), tree);
        assertEquals(404, call("GET", D + "contents/python-lib/a.py", adminKey(), null).status());

        // paths that leave the plugin's folder, or reach its git data, are refused
        assertEquals(400, call("POST", D + "contents-actions/move", adminKey(), "{\"oldPath\":\"resource/b.py\",\"newPath\":\"../../escaped.py\"}").status());
        assertEquals(400, call("POST", D + "contents-actions/move", adminKey(), "{\"oldPath\":\"resource/b.py\",\"newPath\":\".git/hooks/x\"}").status());
        // A new name containing a slash is refused, because rename only renames.
        assertEquals(400, call("POST", D + "contents-actions/rename", adminKey(), "{\"oldPath\":\"resource/b.py\",\"newName\":\"a/b\"}").status());
    }

    @Test
    void createDevPluginPushAndPull() throws Exception {
        File bare = tmp.resolve("pdev.git").toFile();
        // An empty bare repository for the dev plugin's remote to push to.
        Git.init().setBare(true).setDirectory(bare).call().close();
        JsonObject created = call("POST", P + "actions/createDev", adminKey(), "{\"pluginId\":\"pdev\",\"creationMode\":\"EMPTY\"}").json();
        assertEquals("SUCCESS", created.get("severity").getAsString());
        String D = P + "pdev/";
        // The remote is a plain filesystem path and reads back exactly as given.
        assertEquals(200, call("POST", D + "gitRemote", adminKey(), "{\"repositoryUrl\":\"" + bare + "\"}").status());
        assertEquals(bare.toString(), call("GET", D + "gitRemote", adminKey(), null).json().get("repositoryUrl").getAsString());
        call("POST", D + "contents/README.md", adminKey(), "hello");
        // Pushing makes the README written through the contents endpoint reach the remote, as the
        // clone below shows.
        assertTrue(call("POST", D + "actions/push", adminKey(), null).json().get("commandSucceeded").getAsBoolean());

        File other = tmp.resolve("pdev-other").toFile();
        // A second clone pushes more.txt, so the remote is now ahead of the plugin.
        try (Git git = Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(other).call()) {
            assertEquals("hello", Files.readString(other.toPath().resolve("README.md")));
            Files.writeString(other.toPath().resolve("more.txt"), "more");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("more").call();
            git.push().call();
        }
        // The rebase pull brings more.txt into the plugin.
        assertTrue(call("POST", D + "actions/pullRebase", adminKey(), null).json().get("commandSucceeded").getAsBoolean());
        assertEquals("more", call("GET", D + "contents/more.txt", adminKey(), null).body());

        // Branch names come back as JSON strings.
        assertEquals("\"master\"", call("GET", D + "activeGitBranch", adminKey(), null).body());
        // creation true makes the branch feature and switches to it.
        assertEquals(200, call("POST", D + "activeGitBranch", adminKey(), "{\"branch\":\"feature\",\"creation\":true}").status());
        assertEquals("[\"feature\",\"master\"]", call("GET", D + "gitBranches", adminKey(), null).body());
        // more.txt is changed while on feature. Switching back to master and resetting to the
        // remote head brings back the remote's text, "more".
        call("POST", D + "contents/more.txt", adminKey(), "changed");
        assertEquals(200, call("POST", D + "activeGitBranch", adminKey(), "{\"branch\":\"master\"}").status());
        assertEquals(200, call("POST", D + "actions/resetToRemoteHeadState", adminKey(), null).status());
        assertEquals("more", call("GET", D + "contents/more.txt", adminKey(), null).body());
        assertEquals(200, call("DELETE", D + "gitRemote", adminKey(), null).status());
    }

    @Test
    void resetToLocalHeadDropsUncommittedChanges() throws Exception {
        call("POST", P + "actions/createDev", adminKey(), "{\"pluginId\":\"preset\",\"creationMode\":\"EMPTY\"}");
        // Development plugins live under plugins/dev/<id>. The test edits them there directly,
        // outside the API.
        File dir = ApplicationConfigurator.getFile("plugins", "dev", "preset");
        String pluginJson = Files.readString(dir.toPath().resolve("plugin.json"));
        // Both a tracked file is overwritten and an untracked one is added. The reset must restore
        // the first and remove the second.
        Files.writeString(dir.toPath().resolve("plugin.json"), "{}");
        Files.writeString(dir.toPath().resolve("extra.py"), "x = 1");
        assertEquals(200, call("POST", P + "preset/actions/resetToLocalHeadState", adminKey(), null).status());
        assertEquals(pluginJson, Files.readString(dir.toPath().resolve("plugin.json")));
        assertFalse(new File(dir, "extra.py").exists());
    }

    @Test
    void deleteRefusedWhileUsedUnlessForced() throws Exception {
        // The extra file gives the plugin a recipe component named comp, which the recipe type
        // CustomCode_comp refers to.
        assertEquals(200, callMultipart(P + "actions/installFromZip", adminKey(), "p.zip", zip("pused", "1.0", "custom-recipes/comp/recipe.json")).status());
        SerializedProject p = new SerializedProject();
        p.projectKey = "PLUGUSE";
        p.name = "PLUGUSE";
        BackendHarness.createProject(p);
        // The recipe is saved straight through the DAO. The transaction must be committed before
        // usages can list it.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            SerializedRecipe r = JSON.parse("{\"type\":\"CustomCode_comp\"}", SerializedRecipe.class);
            r.projectKey = "PLUGUSE";
            r.name = "by_plugin";
            SpringUtils.getBean(RecipesDAO.class).save(r);
            t.commit("Recipe of a plugin");
        }
        String usages = call("GET", P + "pused/actions/listUsages", adminKey(), null).body();
        assertTrue(usages.contains("\"by_plugin\""), usages);

        // Without force, delete returns the usage error code. force true deletes anyway, and the
        // plugin leaves the listing.
        Response refused = call("POST", P + "pused/actions/delete", adminKey(), "{}");
        assertEquals("ERR_PLUGIN_USED_PLUGIN_DELETION", refused.json().get("code").getAsString());
        assertEquals(200, call("POST", P + "pused/actions/delete", adminKey(), "{\"force\":true}").status());
        assertEquals(null, listed("pused"));
    }

    @Test
    void projectWebappsOfThePluginAreUsages() throws Exception {
        // The extra file gives the plugin a webapp named chart, which the type webapp_pweb_chart
        // refers to.
        assertEquals(200, callMultipart(P + "actions/installFromZip", adminKey(), "p.zip", zip("pweb", "1.0", "webapps/chart/webapp.json")).status());
        SerializedProject p = new SerializedProject();
        p.projectKey = p.name = "PLUGWEB";
        BackendHarness.createProject(p);
        assertEquals(200, call("PUT", "/publicapi/projects/PLUGWEB/webapps/w1", adminKey(),
                "{\"id\":\"w1\",\"projectKey\":\"PLUGWEB\",\"name\":\"w1\",\"type\":\"webapp_pweb_chart\"}").status());
        String usages = call("GET", P + "pweb/actions/listUsages", adminKey(), null).body();
        assertTrue(usages.contains("\"WEB_APP\"") && usages.contains("\"w1\""), usages);
        assertEquals("ERR_PLUGIN_USED_PLUGIN_DELETION", call("POST", P + "pweb/actions/delete", adminKey(), "{}").json().get("code").getAsString());
    }

    @Test
    void createAndUpdatePluginCodeEnv() throws Exception {
        assertEquals(200, callMultipart(P + "actions/installFromZip", adminKey(), "p.zip", zip("pcenv", "1.0", "code-env/python/spec/requirements.txt")).status());
        // A PLUGIN_MANAGED environment is named plugin_<id>_managed.
        JsonObject created = waitFuture(call("POST", P + "pcenv/code-env/actions/create", adminKey(), "{\"deploymentMode\":\"PLUGIN_MANAGED\"}"));
        assertEquals("plugin_pcenv_managed", created.get("envName").getAsString(), created.toString());
        // The config includes host and names the env just created. The update then works on that
        // same env.
        assertEquals(200, call("POST", P + "pcenv/settings", adminKey(), "{\"config\":{\"host\":1},\"codeEnvName\":\"plugin_pcenv_managed\"}").status());
        assertEquals("plugin_pcenv_managed", waitFuture(call("POST", P + "pcenv/code-env/actions/update", adminKey(), null)).get("envName").getAsString());
        // a plugin without env definition
        assertEquals("ERR_PLUGIN_WITHOUT_CODEENV", call("POST", P + "pzip/code-env/actions/create", adminKey(), "{}").json().get("code").getAsString());
    }

    @Test
    void rules() throws Exception {
        // a user who may not develop plugins: refused on every call
        assertEquals(403, call("GET", P, plainKey, null).status());
        assertEquals(403, callMultipart(P + "actions/installFromZip", plainKey, "p.zip", zip("pnope", "1.0")).status());
        assertEquals(403, call("POST", P + "actions/createDev", plainKey, "{\"pluginId\":\"pnope\"}").status());
        assertEquals(403, call("GET", P + "pzip/settings", plainKey, null).status());
        // unknown plugin
        assertEquals(404, call("GET", P + "unknown/settings", adminKey(), null).status());
        assertEquals(404, call("GET", P + "unknown/actions/listUsages", adminKey(), null).status());
        assertEquals(404, call("POST", P + "unknown/actions/delete", adminKey(), "{}").status());
        assertEquals(404, call("GET", P + "unknown/contents", adminKey(), null).status());
    }
}
