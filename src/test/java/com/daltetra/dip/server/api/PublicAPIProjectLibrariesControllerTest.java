/*
 * Tests the project-libraries endpoints: writing, reading, renaming, moving and deleting files and
 * folders, pulling a git reference, and checks on rights and paths. Each test creates its own
 * project, so tests share no library content; only the reader and writer users are created once.
 * Results are checked through the API listing, on disk under DIP_HOME, and through JGit on the
 * project's config repository.
 */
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
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PublicAPIProjectLibrariesControllerTest {
    /**
     * Keys of users who get READ_CONF and WRITE_CONF, respectively, on every project made by
     * createProject.
     */
    static String readerKey;
    static String writerKey;

    /**
     * JUnit injects a fresh directory for each test; the git test keeps its bare remote and its
     * working clone here.
     */
    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("lib-reader");
        writerKey = BackendHarness.createUserWithKey("lib-writer");
    }

    /** Returns the libraries' API path. */
    static String createProject(String key) {
        SerializedProject p = new SerializedProject();
        p.projectKey = key;
        p.name = key;
        p.owner = "admin";
        // The permissions are added before creation, so each new project grants both test users
        // their rights from the start.
        p.permissions.add(BackendHarness.item("lib-reader", ProjectLevelPrivilegeType.READ_CONF));
        p.permissions.add(BackendHarness.item("lib-writer", ProjectLevelPrivilegeType.WRITE_CONF));
        BackendHarness.createProject(p);
        // The path ends with a slash so callers can append "contents/...", "folders/..." and
        // similar directly.
        return "/publicapi/projects/" + key + "/libraries/";
    }

    static File libDir(String key) {
        // This is the project's lib directory on disk under DIP_HOME; its parent is the project
        // config directory.
        return new File(System.getenv("DIP_HOME"), "config/projects/" + key + "/lib");
    }

    /**
     * Always calls as admin, asserts 200 and returns the raw body.
     */
    static String ok(String method, String path, String body) throws Exception {
        BackendHarness.Response r = call(method, path, adminKey(), body);
        assertEquals(200, r.status(), r.body());
        return r.body();
    }

    /** The item of the listing at the path of names. */
    static JsonObject item(String lib, String... names) throws Exception {
        // Walks the tree one name at a time: it scans the current level for an entry with that
        // name (the last match wins), then descends into its children. For item(l, "py",
        // "util.py") it finds py at the top, then util.py among its children. It returns null only
        // when the last name is missing.
        JsonArray level = JsonParser.parseString(ok("GET", lib + "contents", null)).getAsJsonArray();
        JsonObject found = null;
        for (String name : names) {
            found = null;
            for (var e : level) {
                if (e.getAsJsonObject().get("name").getAsString().equals(name)) found = e.getAsJsonObject();
            }
            level = found == null ? null : found.getAsJsonArray("children");
        }
        return found;
    }

    static String read(String lib, String path) throws Exception {
        // Reading a file returns a JSON object whose data field holds the file's text.
        return JsonParser.parseString(ok("GET", lib + "contents/" + path, null)).getAsJsonObject().get("data").getAsString();
    }

    @Test
    void writeReadRenameMoveAndDelete() throws Exception {
        String l = createProject("LIB_FILES");
        // The request body is the file text, and folder py doesn't exist beforehand, so the write
        // also creates the parent folder.
        ok("POST", l + "contents/py/util.py", "X = 1\n");
        assertEquals("X = 1\n", read(l, "py/util.py"));
        ok("POST", l + "folders/empty/sub", null);
        assertEquals("py/util.py", item(l, "py", "util.py").get("path").getAsString());
        assertTrue(item(l, "empty", "sub").get("folder").getAsBoolean());

        // Rename takes only a new name within the same folder, while move takes a full new path.
        // Here the whole py folder moves under a new pkg folder.
        ok("POST", l + "contents-actions/rename", "{\"oldPath\":\"py/util.py\",\"newName\":\"helpers.py\"}");
        ok("POST", l + "contents-actions/move", "{\"oldPath\":\"py\",\"newPath\":\"pkg/py\"}");
        assertEquals("X = 1\n", read(l, "pkg/py/helpers.py"));
        assertFalse(new File(libDir("LIB_FILES"), "py").exists());

        ok("DELETE", l + "contents/pkg/py/helpers.py", null);
        ok("DELETE", l + "contents/empty", null);
        // Deleting the only file leaves pkg/py behind as an empty folder.
        assertEquals(0, item(l, "pkg", "py").getAsJsonArray("children").size());
        assertFalse(new File(libDir("LIB_FILES"), "empty").exists());
        // A clean git status shows that each API change was committed in the project config
        // repository.
        try (Git git = Git.open(libDir("LIB_FILES").getParentFile())) {
            assertTrue(git.status().call().isClean());
        }
    }

    @Test
    void pullGitReferenceFromBareRepository() throws Exception {
        String l = createProject("LIB_GIT");
        File bare = tmp.resolve("remote.git").toFile();
        // The bare remote starts on branch master, so the clone below has a branch to commit and
        // push to.
        Git.init().setBare(true).setDirectory(bare).setInitialBranch("master").call().close();
        PersonIdent me = new PersonIdent("tester", "tester@localhost");
        // Clones the empty remote, adds mylib/u.py, commits with a fixed identity and pushes, so
        // the remote holds one commit.
        try (Git git = Git.cloneRepository().setURI(bare.getAbsolutePath()).setDirectory(tmp.resolve("w").toFile()).call()) {
            Files.createDirectories(tmp.resolve("w/mylib"));
            Files.writeString(tmp.resolve("w/mylib/u.py"), "V = 1\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("one").setAuthor(me).setCommitter(me).call();
            git.push().call();
        }
        // The reference, as the project git API stores it.
        Path refs = libDir("LIB_GIT").toPath().resolveSibling("external-libraries.json");
        // Writes the reference file next to lib by hand: a reference named ext points at the bare
        // remote's absolute path, with mylib as the remote folder.
        Files.writeString(refs, "{\"gitReferences\":{\"ext\":{\"remote\":\"" + bare.getAbsolutePath() + "\",\"remotePath\":\"mylib\"}}}");

        // The pull answers with a future. Waiting for its final response ensures the files are in
        // place before they are read.
        SpringUtils.getBean(FutureService.class).waitForFinalResponse(JSON.parse(ok("POST", l + "git-references/actions/pull/ext", null), FutureResponse.class));
        // The contents of the remote's mylib folder land under lib/ext.
        assertEquals("V = 1\n", read(l, "ext/u.py"));
        assertEquals("mylib", item(l, "ext").getAsJsonObject("gitReference").get("remotePath").getAsString());
        // A reference name that doesn't exist gives 404.
        assertEquals(404, call("POST", l + "git-references/actions/pull/none", adminKey(), null).status());
    }

    @Test
    void rightsAndPaths() throws Exception {
        String l = createProject("LIB_RULES");
        ok("POST", l + "contents/a.py", "A = 1\n");
        assertEquals(403, call("POST", l + "contents/b.py", readerKey, "B = 1\n").status());
        // WRITE_CONF is not enough: editing code also takes the safe-code right, and so does reading it.
        assertEquals(403, call("POST", l + "contents/b.py", writerKey, "B = 1\n").status());
        assertEquals(403, call("GET", l + "contents/a.py", writerKey, null).status());
        assertEquals(403, call("POST", l + "git-references/actions/pull/a", writerKey, null).status());

        // A move whose path climbs out of the lib directory with ".." is rejected with 400. So is
        // a rename whose new name contains a slash.
        assertEquals(400, call("POST", l + "contents-actions/move", adminKey(), "{\"oldPath\":\"a.py\",\"newPath\":\"../params.json\"}").status());
        assertEquals(400, call("POST", l + "contents-actions/rename", adminKey(), "{\"oldPath\":\"a.py\",\"newName\":\"d/x.py\"}").status());
        // Reading a file that doesn't exist gives 404.
        assertEquals(404, call("GET", l + "contents/none.py", adminKey(), null).status());
    }
}
