package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIProjectLibrariesControllerTest {
    static String readerKey;
    static String writerKey;

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("lib-reader");
        writerKey = BackendHarness.createUserWithKey("lib-writer");
    }

    static void createProject(String key) {
        SerializedProject p = new SerializedProject();
        p.projectKey = key;
        p.name = key;
        p.owner = "admin";
        p.permissions.add(BackendHarness.item("lib-reader", ProjectLevelPrivilegeType.READ_CONF));
        p.permissions.add(BackendHarness.item("lib-writer", ProjectLevelPrivilegeType.WRITE_CONF));
        BackendHarness.createProject(p);
    }

    static String lib(String key) {
        return "/publicapi/projects/" + key + "/libraries/";
    }

    static File libDir(String key) {
        return new File(System.getenv("DIP_HOME"), "config/projects/" + key + "/lib");
    }

    static BackendHarness.Response ok(String method, String path, String body) throws Exception {
        BackendHarness.Response r = call(method, path, adminKey(), body);
        assertEquals(200, r.status(), r.body());
        return r;
    }

    static JsonObject child(JsonArray items, String name) {
        for (var e : items) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The final result of a future the API answered with. */
    static JsonObject done(JsonObject fr) throws Exception {
        if (fr.get("hasResult").getAsBoolean()) return fr.getAsJsonObject("result");
        var r = SpringUtils.getBean(FutureService.class).waitForFinalResponse(fr.get("jobId").getAsString());
        return JsonParser.parseString(JSON.json(r.result)).getAsJsonObject();
    }

    @Test
    void writeReadRenameMoveAndDelete() throws Exception {
        createProject("LIB_FILES");
        String l = lib("LIB_FILES");
        ok("POST", l + "contents/py/util.py", "X = 1\n");
        assertEquals("X = 1\n", ok("GET", l + "contents/py/util.py", null).json().get("data").getAsString());
        ok("POST", l + "folders/empty/sub", null);
        JsonArray tree = JsonParser.parseString(ok("GET", l + "contents", null).body()).getAsJsonArray();
        assertEquals("py/util.py", child(child(tree, "py").getAsJsonArray("children"), "util.py").get("path").getAsString());
        assertTrue(child(tree, "empty").getAsJsonArray("children").get(0).getAsJsonObject().get("folder").getAsBoolean());

        ok("POST", l + "contents-actions/rename", "{\"oldPath\":\"py/util.py\",\"newName\":\"helpers.py\"}");
        ok("POST", l + "contents-actions/move", "{\"oldPath\":\"py\",\"newPath\":\"pkg/py\"}");
        assertEquals("X = 1\n", Files.readString(new File(libDir("LIB_FILES"), "pkg/py/helpers.py").toPath()));
        assertFalse(new File(libDir("LIB_FILES"), "py").exists());

        ok("DELETE", l + "contents/pkg/py/helpers.py", null);
        ok("DELETE", l + "contents/empty", null);
        tree = JsonParser.parseString(ok("GET", l + "contents", null).body()).getAsJsonArray();
        assertEquals(1, tree.size());
        assertEquals(0, child(tree, "pkg").getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children").size());
        assertFalse(new File(libDir("LIB_FILES"), "empty").exists());
        try (Git git = Git.open(libDir("LIB_FILES").getParentFile())) {
            assertTrue(git.status().call().isClean());
        }
    }

    @Test
    void pullGitReferenceFromBareRepository() throws Exception {
        createProject("LIB_GIT");
        File bare = tmp.resolve("remote.git").toFile();
        Git.init().setBare(true).setDirectory(bare).setInitialBranch("master").call().close();
        File work = tmp.resolve("work").toFile();
        PersonIdent me = new PersonIdent("tester", "tester@localhost");
        try (Git git = Git.cloneRepository().setURI(bare.getAbsolutePath()).setDirectory(work).call()) {
            Files.createDirectories(work.toPath().resolve("mylib"));
            Files.writeString(work.toPath().resolve("mylib/u.py"), "V = 1\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("one").setAuthor(me).setCommitter(me).call();
            git.push().call();
            done(ok("POST", "/publicapi/projects/LIB_GIT/git/lib-git-refs/", "{\"repository\":\"" + bare.getAbsolutePath()
                    + "\",\"checkout\":\"master\",\"pathInGitRepository\":\"mylib\",\"localTargetPath\":\"ext\"}").json());
            Files.writeString(work.toPath().resolve("mylib/u.py"), "V = 2\n");
            git.commit().setAll(true).setMessage("two").setAuthor(me).setCommitter(me).call();
            git.push().call();
        }
        assertFalse(done(ok("POST", lib("LIB_GIT") + "git-references/actions/pull/ext", null).json()).get("error").getAsBoolean());
        assertEquals("V = 2\n", ok("GET", lib("LIB_GIT") + "contents/ext/u.py", null).json().get("data").getAsString());
        JsonArray tree = JsonParser.parseString(ok("GET", lib("LIB_GIT") + "contents", null).body()).getAsJsonArray();
        assertEquals("mylib", child(tree, "ext").getAsJsonObject("gitReference").get("remotePath").getAsString());
        assertEquals(404, call("POST", lib("LIB_GIT") + "git-references/actions/pull/none", adminKey(), null).status());
    }

    @Test
    void rightsAndPaths() throws Exception {
        createProject("LIB_RULES");
        String l = lib("LIB_RULES");
        ok("POST", l + "contents/a.py", "A = 1\n");
        assertEquals(403, call("POST", l + "contents/b.py", readerKey, "B = 1\n").status());
        // WRITE_CONF is not enough: editing code also takes the safe-code right, and so does reading it.
        assertEquals(403, call("POST", l + "contents/b.py", writerKey, "B = 1\n").status());
        assertEquals(403, call("GET", l + "contents/a.py", writerKey, null).status());
        assertEquals(403, call("POST", l + "git-references/actions/pull/a", writerKey, null).status());

        assertEquals(400, call("POST", l + "contents-actions/move", adminKey(), "{\"oldPath\":\"a.py\",\"newPath\":\"../params.json\"}").status());
        assertEquals(400, call("POST", l + "contents-actions/rename", adminKey(), "{\"oldPath\":\"../params.json\",\"newName\":\"x\"}").status());
        assertEquals(400, call("POST", l + "contents-actions/rename", adminKey(), "{\"oldPath\":\"a.py\",\"newName\":\"d/x.py\"}").status());
        assertEquals(400, call("POST", l + "folders/a.py", adminKey(), null).status());
        assertEquals(404, call("GET", l + "contents/none.py", adminKey(), null).status());
        assertEquals(404, call("DELETE", l + "contents/none.py", adminKey(), null).status());
        assertTrue(new File(libDir("LIB_RULES"), "a.py").isFile());
    }
}
