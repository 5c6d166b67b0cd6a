/*
 * Exercises the project git endpoints of the public API end to end against a backend started once
 * for the whole class, with a separate project key per test so tests do not see each other's
 * repositories. Each test creates its project in-process and then drives it only through HTTP
 * calls made via the ok, okArray and status helpers. Results are checked both in the JSON answers
 * and directly on disk, by reading files under DIP_HOME and opening repositories with JGit.
 * Remotes are local bare repositories made in a per-test temporary directory, so push, fetch and
 * pull need no network.
 */
package com.daltetra.dip.server.api.projects;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Tests share the static user keys created in start; instance state is limited to the temporary
 * directory that JUnit injects for each test method.
 */
class PublicAPIProjectsGitControllerTest {
    /**
     * Author and committer for commits made directly with JGit, outside the API, so seed and
     * remote commits do not depend on any local git identity.
     */
    static final PersonIdent TESTER = new PersonIdent("tester", "tester@localhost");
    /**
     * API keys of the three non-admin users; all are filled once by start before any test runs and
     * then only read.
     */
    static String readerKey;
    static String strangerKey;
    static String adminOfProjectKey;

    @TempDir
    Path tmp;

    /**
     * Must run before the static helpers are used, since they rely on the harness being started
     * and on the admin key it provides.
     */
    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("git-reader");
        strangerKey = BackendHarness.createUserWithKey("git-stranger");
        adminOfProjectKey = BackendHarness.createUserWithKey("git-projadmin");
    }

    /** Creates the project in-process; git-reader may read it and git-projadmin administers it. */
    static void createProject(String key) {
        SerializedProject p = new SerializedProject();
        p.projectKey = key;
        p.name = key;
        p.owner = "git-projadmin";
        p.permissions.add(BackendHarness.item("git-reader", Privileges.ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
    }

    /**
     * Resolves a project's directory from the DIP_HOME environment variable, so the checks on disk
     * look at the same tree the server writes to.
     */
    static File dir(String key) {
        return new File(System.getenv("DIP_HOME"), "config/projects/" + key);
    }

    /**
     * Calls the projects API as admin and fails the test unless the status is 200, putting the
     * body into the failure message. It returns null when the body is not a JSON object, such as
     * an empty answer, so callers only read the result of endpoints known to return an object.
     */
    static JsonObject ok(String method, String path, String body) throws Exception {
        BackendHarness.Response r = call(method, "/publicapi/projects/" + path, adminKey(), body);
        assertEquals(200, r.status(), r.body());
        return r.body().startsWith("{") ? r.json() : null;
    }

    /**
     * Same as ok for GET endpoints whose body is a JSON array; the body is parsed as an array
     * without checking its first character.
     */
    static JsonArray okArray(String path) throws Exception {
        BackendHarness.Response r = call("GET", "/publicapi/projects/" + path, adminKey(), null);
        assertEquals(200, r.status(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonArray();
    }

    /**
     * Returns only the status, for checks on refusals; the key may be null to call without
     * credentials.
     */
    static int status(String key, String method, String path, String body) throws Exception {
        return call(method, "/publicapi/projects/" + path, key, body).status();
    }

    /**
     * Returns the full hex id of the commit HEAD resolves to, so two repositories can be compared
     * by their current commit.
     */
    static String head(File repo) throws Exception {
        try (Git git = Git.open(repo)) {
            return git.getRepository().resolve("HEAD").name();
        }
    }

    /**
     * Makes an empty bare repository on master, or one holding a single seed commit with one file
     * when path is given. Both names are fixed as remote.git and seed under where, so a second
     * repository in the same test needs a different base directory.
     */
    static File bareRepoWith(Path where, String path, String content) throws Exception {
        File bare = where.resolve("remote.git").toFile();
        Git.init().setBare(true).setDirectory(bare).setInitialBranch("master").call().close();
        if (path != null) {
            File work = where.resolve("seed").toFile();
            // The seed commit is made in a clone and pushed, because a bare repository has no
            // working tree to write the file into.
            try (Git git = Git.cloneRepository().setURI(bare.getAbsolutePath()).setDirectory(work).call()) {
                // The path must contain a directory part, as its parent directory is created
                // before writing.
                new File(work, path).getParentFile().mkdirs();
                Files.writeString(new File(work, path).toPath(), content);
                git.add().addFilepattern(".").call();
                git.commit().setMessage("seed").setAuthor(TESTER).setCommitter(TESTER).call();
                git.push().call();
            }
        }
        return bare;
    }

    /** The final result of a future the API answered with. */
    static JsonObject futureResult(JsonObject fr) throws Exception {
        // When the API could not finish the work inside the request, the answer only carries a job
        // id; the test then blocks on the future service until the job ends. That final result is
        // turned into JSON with the program's own serializer and parsed back, so both branches
        // return the same Gson shape.
        if (!fr.get("hasResult").getAsBoolean()) {
            var done = SpringUtils.getBean(FutureService.class).waitForFinalResponse(fr.get("jobId").getAsString());
            return JsonParser.parseString(com.daltetra.dip.utils.JSON.json(done.result)).getAsJsonObject();
        }
        return fr.getAsJsonObject("result");
    }

    @Test
    void statusCommitLogAndDiff() throws Exception {
        // The file is written straight to disk, not through the API, so status and diff must pick
        // up changes made outside the server.
        createProject("GIT_STATUS");
        Files.createDirectories(dir("GIT_STATUS").toPath().resolve("recipes"));
        Files.writeString(dir("GIT_STATUS").toPath().resolve("recipes/r.json"), "{\"a\": 1}\n");

        JsonObject st = ok("GET", "GIT_STATUS/git/status", null);
        assertEquals("master", st.get("currentBranch").getAsString());
        assertTrue(st.getAsJsonArray("untracked").toString().contains("recipes/r.json"));
        // One changed file: the untracked recipes/r.json is the only difference from HEAD.
        assertEquals(1, ok("GET", "GIT_STATUS/git/actions/diff", null).get("changedFiles").getAsInt());

        ok("POST", "GIT_STATUS/git/actions/commit", "{\"message\":\"Add r\"}");
        // After the commit the tree matches HEAD, so a second commit with no changes is refused
        // with 400.
        assertTrue(ok("GET", "GIT_STATUS/git/status", null).get("clean").getAsBoolean());
        // Nothing left to commit.
        assertEquals(400, status(adminKey(), "POST", "GIT_STATUS/git/actions/commit", "{\"message\":\"again\"}"));

        JsonObject log = ok("GET", "GIT_STATUS/git/actions/log", null);
        JsonArray entries = log.getAsJsonArray("entries");
        // Two entries: the commit made when the project was created, plus Add r, newest first.
        assertEquals(2, entries.size());
        assertEquals("Add r", entries.get(0).getAsJsonObject().get("message").getAsString());
        String added = entries.get(0).getAsJsonObject().get("commit").getAsString();
        String first = entries.get(1).getAsJsonObject().get("commit").getAsString();
        // With count=1 only the newest entry is returned, and nextCommit points at the next older
        // commit to resume from, here the creation commit.
        JsonObject page = ok("GET", "GIT_STATUS/git/actions/log?count=1", null);
        assertEquals(first, page.get("nextCommit").getAsString());

        // With commitFrom alone the diff covers that single commit, whose only entry is the added
        // recipe file.
        JsonObject one = ok("GET", "GIT_STATUS/git/actions/diff?commitFrom=" + added, null);
        assertEquals("recipes/r.json", one.getAsJsonArray("entries").get(0).getAsJsonObject().get("newPath").getAsString());
        // Between the two commits, recipes/r.json is new and holds one line, so addedLines is 1
        // and its change type is ADD.
        JsonObject range = ok("GET", "GIT_STATUS/git/actions/diff?commitFrom=" + first + "&commitTo=" + added, null);
        assertEquals(1, range.get("addedLines").getAsInt());
        assertEquals("ADD", range.getAsJsonArray("entries").get(0).getAsJsonObject().get("changeType").getAsString());
    }

    @Test
    void branchesSwitchTagsAndBranchDuplicate() throws Exception {
        createProject("GIT_BR");
        // Creating a branch also checks it out, which the current-branch check right after relies
        // on.
        assertTrue(ok("POST", "GIT_BR/git/branches/", "{\"name\":\"feature\"}").get("success").getAsBoolean());
        assertEquals("feature", ok("GET", "GIT_BR/git/current-branch", null).get("name").getAsString());
        // Branch names come back as JSON strings, so toString keeps their quotes; sorting makes
        // the check independent of the order the API lists them in.
        assertEquals(List.of("\"feature\"", "\"master\""), okArray("GIT_BR/git/branches").asList().stream().map(Object::toString).sorted().toList());
        // The name is taken.
        assertTrue(call("POST", "/publicapi/projects/GIT_BR/git/branches/", adminKey(), "{\"name\":\"feature\"}").body().contains("ERR_GIT_BRANCH_CREATION_FAILED"));
        // Switching back to master comes first, because the deletion below targets the branch that
        // was current.
        assertTrue(ok("POST", "GIT_BR/git/actions/switchBranch?branchName=master", null).get("success").getAsBoolean());
        ok("POST", "GIT_BR/git/actions/deleteBranch", "{\"name\":\"feature\"}");
        assertEquals(1, okArray("GIT_BR/git/branches").size());

        // An annotated tag on HEAD; the test then checks that it points at the current commit and
        // carries the message.
        ok("POST", "GIT_BR/git/tags/", "{\"name\":\"v1\",\"message\":\"first release\"}");
        JsonObject tag = okArray("GIT_BR/git/tags").get(0).getAsJsonObject();
        assertEquals("v1", tag.get("shortName").getAsString());
        assertEquals("first release", tag.get("message").getAsString());
        assertEquals(head(dir("GIT_BR")), tag.get("commit").getAsString());
        // The log also marks each commit with the tags pointing at it, so the newest entry lists
        // v1.
        JsonObject entry = ok("GET", "GIT_BR/git/actions/log", null).getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals("v1", entry.getAsJsonArray("tags").get(0).getAsJsonObject().get("shortName").getAsString());
        ok("POST", "GIT_BR/git/actions/deleteTag", "{\"name\":\"v1\"}");
        assertEquals(0, okArray("GIT_BR/git/tags").size());

        // A branch in a copy of the project: new key, own repository, history kept.
        JsonObject dup = ok("POST", "GIT_BR/git/branches/", "{\"name\":\"dup1\",\"duplicateProject\":true}");
        assertTrue(dup.get("success").getAsBoolean(), dup.toString());
        // The copy's key is the origin's key followed by an underscore and the branch name in
        // upper case: GIT_BR plus dup1 gives GIT_BR_DUP1.
        assertEquals("GIT_BR_DUP1", dup.get("targetProjectKey").getAsString());
        JsonObject copy = ok("GET", "GIT_BR_DUP1/git/status", null);
        assertEquals("dup1", copy.get("currentBranch").getAsString());
        assertEquals("GIT_BR", copy.get("originProjectKey").getAsString());
        // The copy knows which project it came from and is one commit beyond it; its log below
        // holds two entries.
        assertEquals(1, copy.getAsJsonObject("trackingCountWithOriginProject").get("ahead").getAsInt());
        // The copy's params.json names the new key, and the copy has no remotes of its own.
        assertTrue(Files.readString(dir("GIT_BR_DUP1").toPath().resolve("params.json")).contains("\"GIT_BR_DUP1\""));
        assertEquals(0, okArray("GIT_BR_DUP1/git/remotes").size());
        assertEquals(2, ok("GET", "GIT_BR_DUP1/git/actions/log", null).getAsJsonArray("entries").size());
    }

    @Test
    void remotePushFetchPull() throws Exception {
        createProject("GIT_REMOTE");
        File bare = bareRepoWith(tmp, null, null);
        // The remote URL is the absolute path of the local bare repository, which JGit accepts as
        // a URL.
        ok("POST", "GIT_REMOTE/git/remotes/origin", "{\"url\":\"" + bare.getAbsolutePath() + "\"}");
        assertEquals(bare.getAbsolutePath(), ok("GET", "GIT_REMOTE/git/remotes/origin", null).get("url").getAsString());

        assertTrue(ok("POST", "GIT_REMOTE/git/actions/push?remoteName=origin", null).get("success").getAsBoolean());
        // Pushing the project's only branch makes the bare repository's HEAD equal the project's.
        assertEquals(head(dir("GIT_REMOTE")), head(bare));

        // Someone else pushes a commit to the remote.
        File other = tmp.resolve("other").toFile();
        // A second clone plays the other user, adding a commit to the remote that the project does
        // not have yet.
        try (Git git = Git.cloneRepository().setURI(bare.getAbsolutePath()).setDirectory(other).call()) {
            Files.writeString(new File(other, "from-remote.txt").toPath(), "hello\n");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("remote change").setAuthor(TESTER).setCommitter(TESTER).call();
            git.push().call();
        }
        assertTrue(ok("POST", "GIT_REMOTE/git/actions/fetch", null).get("success").getAsBoolean());
        // Fetching only updates the remote-tracking branch, so the project is one commit behind
        // until it pulls.
        assertEquals(1, ok("GET", "GIT_REMOTE/git/status", null).getAsJsonObject("trackingCount").get("behind").getAsInt());
        // remote=true lists remote-tracking branches by their short name, here only origin/master.
        assertEquals(List.of("\"origin/master\""), okArray("GIT_REMOTE/git/branches?remote=true").asList().stream().map(Object::toString).toList());
        // After the rebase pull the remote's file is in the project and both heads are the same
        // commit.
        assertTrue(ok("POST", "GIT_REMOTE/git/actions/pullRebase?remoteName=origin", null).get("success").getAsBoolean());
        assertTrue(new File(dir("GIT_REMOTE"), "from-remote.txt").exists());
        assertEquals(head(bare), head(dir("GIT_REMOTE")));
        // The audit records the remote that the caller names.
        File mirror = bareRepoWith(tmp.resolve("m"), null, null);
        ok("POST", "GIT_REMOTE/git/remotes/mirror", "{\"url\":\"" + mirror.getAbsolutePath() + "\"}");
        assertTrue(ok("POST", "GIT_REMOTE/git/actions/push?remoteName=mirror", null).get("success").getAsBoolean());
        // The audit log line is matched as a JSON fragment from the files under DIP_HOME; pushing
        // to mirror rather than origin shows that the named remote is what gets recorded.
        assertTrue(Files.readString(new File(System.getenv("DIP_HOME"), "run/audit/audit.log").toPath()).contains("\"msgType\":\"project-git-push\",\"projectKey\":\"GIT_REMOTE\",\"remoteName\":\"mirror\""));
        ok("DELETE", "GIT_REMOTE/git/remotes/mirror", null);

        // A local commit thrown away by the reset to the remote's head.
        Files.writeString(new File(dir("GIT_REMOTE"), "local.txt").toPath(), "x\n");
        // The local commit makes the project one commit ahead; the reset must discard it so HEAD
        // is again the bare repository's head.
        ok("POST", "GIT_REMOTE/git/actions/commit", "{\"message\":\"local\"}");
        ok("POST", "GIT_REMOTE/git/actions/resetToRemoteHeadState", null);
        assertEquals(head(bare), head(dir("GIT_REMOTE")));

        ok("DELETE", "GIT_REMOTE/git/remotes/origin", null);
        assertEquals(0, okArray("GIT_REMOTE/git/remotes").size());
        // With no remote left, fetch still answers 200 but reports success false, rather than a
        // 400 refusal.
        assertFalse(ok("POST", "GIT_REMOTE/git/actions/fetch", null).get("success").getAsBoolean());
    }

    @Test
    void revertCommitAndRevision() throws Exception {
        createProject("GIT_REVERT");
        // a.txt does not exist in the creation commit, which the revert to that revision relies
        // on.
        Path f = dir("GIT_REVERT").toPath().resolve("a.txt");
        String creation = head(dir("GIT_REVERT"));
        Files.writeString(f, "one\n");
        ok("POST", "GIT_REVERT/git/actions/commit", "{\"message\":\"one\"}");
        Files.writeString(f, "two\n");
        ok("POST", "GIT_REVERT/git/actions/commit", "{\"message\":\"two\"}");

        // Reverting the newest commit, the one that wrote two, restores the content one.
        assertTrue(ok("POST", "GIT_REVERT/git/actions/revertCommit?commit=" + head(dir("GIT_REVERT")), null).get("success").getAsBoolean());
        assertEquals("one\n", Files.readString(f));
        // Going back to the creation revision removes a.txt, since that commit did not have it.
        assertTrue(ok("POST", "GIT_REVERT/git/actions/revertToRevision?commit=" + creation, null).get("success").getAsBoolean());
        assertFalse(Files.exists(f));
        // Five entries: creation, one, two, and one new commit each for the revert and the
        // revision reset, so neither rewrites history.
        assertEquals(5, ok("GET", "GIT_REVERT/git/actions/log", null).getAsJsonArray("entries").size());
        // A well-formed id naming no commit is not an HTTP error: the answer is 200 with success
        // false and the logs of the attempt.
        JsonObject unknown = ok("POST", "GIT_REVERT/git/actions/revertCommit?commit=0123456789abcdef0123456789abcdef01234567", null);
        assertFalse(unknown.get("success").getAsBoolean());
        assertNotNull(unknown.get("logs"));
    }

    @Test
    void resetToLocalHeadAndDropAndRebuild() throws Exception {
        createProject("GIT_RESET");
        Path params = dir("GIT_RESET").toPath().resolve("params.json");
        // Keeps the committed params.json to compare with after the reset.
        String before = Files.readString(params);
        Files.writeString(params, "{}");
        Files.writeString(dir("GIT_RESET").toPath().resolve("junk.txt"), "junk");
        // The reset both restores the edited tracked file and removes the untracked junk.txt,
        // which is why status is clean afterwards.
        ok("POST", "GIT_RESET/git/actions/resetToLocalHeadState", null);
        assertEquals(before, Files.readString(params));
        assertTrue(ok("GET", "GIT_RESET/git/status", null).get("clean").getAsBoolean());

        Files.writeString(dir("GIT_RESET").toPath().resolve("b.txt"), "b");
        ok("POST", "GIT_RESET/git/actions/commit", "{\"message\":\"b\"}");
        // Dropping the history is refused unless the caller adds iKnowWhatIAmDoing=true.
        assertEquals(400, status(adminKey(), "POST", "GIT_RESET/git/actions/dropAndRebuild", null));
        ok("POST", "GIT_RESET/git/actions/dropAndRebuild?iKnowWhatIAmDoing=true", null);
        // After the drop and rebuild, the history is one commit, even though b had been committed
        // before.
        assertEquals(1, ok("GET", "GIT_RESET/git/actions/log", null).getAsJsonArray("entries").size());
        assertTrue(ok("GET", "GIT_RESET/git/status", null).get("clean").getAsBoolean());
    }

    @Test
    void libraryGitReferences() throws Exception {
        createProject("GIT_LIB");
        // The remote holds mylib/util.py; the reference maps that folder to ext under the
        // project's lib directory, so the file lands at lib/ext/util.py.
        File bare = bareRepoWith(tmp, "mylib/util.py", "X = 1\n");
        JsonObject fr = ok("POST", "GIT_LIB/git/lib-git-refs/", "{\"repository\":\"" + bare.getAbsolutePath()
                + "\",\"checkout\":\"master\",\"pathInGitRepository\":\"mylib\",\"localTargetPath\":\"ext\",\"addToPythonPath\":true}");
        // Checking out a reference may run as a background job, so the answer is resolved through
        // futureResult before its error flag is read.
        assertFalse(futureResult(fr).get("error").getAsBoolean());
        Path lib = dir("GIT_LIB").toPath().resolve("lib/ext/util.py");
        assertEquals("X = 1\n", Files.readString(lib));
        JsonObject libs = ok("GET", "GIT_LIB/git/lib-git-refs/", null);
        assertEquals("mylib", libs.getAsJsonObject("gitReferences").getAsJsonObject("ext").get("remotePath").getAsString());
        assertEquals("ext", libs.getAsJsonArray("pythonPath").get(0).getAsString());
        // The checked-out library does not leave the project's own repository dirty.
        assertTrue(ok("GET", "GIT_LIB/git/status", null).get("clean").getAsBoolean());

        // Local edit pushed back to the remote.
        Files.writeString(lib, "X = 2\n");
        fr = ok("POST", "GIT_LIB/git/lib-git-refs/action/push", "{\"gitRef\":\"ext\",\"commitMessage\":\"bump X\"}");
        assertFalse(futureResult(fr).get("error").getAsBoolean());
        // The newest commit in the bare repository is the one the push made, with the given
        // message.
        try (Git git = Git.open(bare)) {
            assertEquals("bump X", git.log().setMaxCount(1).call().iterator().next().getFullMessage());
        }
        Files.writeString(lib, "X = 3\n");
        // Resetting all references throws away the local edit and restores what was last pushed, X
        // = 2.
        assertFalse(futureResult(ok("POST", "GIT_LIB/git/actions/git-refs/reset-all", null)).get("error").getAsBoolean());
        assertEquals("X = 2\n", Files.readString(lib));
        assertFalse(futureResult(ok("POST", "GIT_LIB/git/lib-git-refs/action/reset", "{\"gitRef\":\"ext\"}")).get("error").getAsBoolean());
        // A push with nothing changed still finishes without error.
        assertFalse(futureResult(ok("POST", "GIT_LIB/git/actions/git-refs/push-all", "{\"commitMessage\":\"none\"}")).get("error").getAsBoolean());

        // PUT replaces the reference named in the path and answers with that name as a JSON
        // string.
        BackendHarness.Response put = call("PUT", "/publicapi/projects/GIT_LIB/git/lib-git-refs/ext", adminKey(),
                "{\"repository\":\"" + bare.getAbsolutePath() + "\",\"checkout\":\"master\",\"pathInGitRepository\":\"\"}");
        assertEquals(200, put.status(), put.body());
        assertEquals("\"ext\"", put.body());
        // A localTargetPath leading out of the lib directory is refused with 400.
        assertEquals(400, status(adminKey(), "POST", "GIT_LIB/git/lib-git-refs/", "{\"repository\":\"x\",\"localTargetPath\":\"../escape\"}"));

        // With deleteDirectory=true the checked-out files are removed together with the reference,
        // and the project tree ends clean.
        ok("DELETE", "GIT_LIB/git/lib-git-refs/ext?deleteDirectory=true", null);
        assertFalse(Files.exists(lib));
        assertEquals(0, ok("GET", "GIT_LIB/git/lib-git-refs/", null).getAsJsonObject("gitReferences").size());
        assertTrue(ok("GET", "GIT_LIB/git/status", null).get("clean").getAsBoolean());
    }

    @Test
    void callersNeedTheRightPrivilege() throws Exception {
        // The stranger has no rights on the project, so even read endpoints answer 403.
        createProject("GIT_PERMS");
        assertEquals(403, status(strangerKey, "GET", "GIT_PERMS/git/actions/log", null));
        assertEquals(403, status(strangerKey, "GET", "GIT_PERMS/git/status", null));
        assertEquals(403, status(strangerKey, "GET", "GIT_PERMS/git/remotes", null));
        // Reading the history needs READ_CONF, branches and commits need ADMIN, tags WRITE_CONF.
        assertEquals(200, status(readerKey, "GET", "GIT_PERMS/git/actions/log", null));
        assertEquals(200, status(readerKey, "GET", "GIT_PERMS/git/tags", null));
        assertEquals(403, status(readerKey, "POST", "GIT_PERMS/git/actions/commit", "{\"message\":\"m\"}"));
        assertEquals(403, status(readerKey, "POST", "GIT_PERMS/git/tags/", "{\"name\":\"t\"}"));
        assertEquals(403, status(readerKey, "GET", "GIT_PERMS/git/lib-git-refs/", null));
        // Owning the project gives ADMIN on it, enough to list branches.
        assertEquals(200, status(adminOfProjectKey, "GET", "GIT_PERMS/git/branches", null));
        // The project admin may not create projects, so may not branch into a copy.
        assertEquals(403, status(adminOfProjectKey, "POST", "GIT_PERMS/git/branches/", "{\"name\":\"b\",\"duplicateProject\":true}"));
        // The refused copy left no directory for the would-be key behind.
        assertFalse(dir("GIT_PERMS_B").exists());
        // Program-made tags are read-only for everyone.
        assertEquals(403, status(adminKey(), "POST", "GIT_PERMS/git/tags/", "{\"name\":\"dss-x\"}"));
        // A call with no key is refused with 403, the same as a user without rights.
        assertEquals(403, status(null, "GET", "GIT_PERMS/git/status", null));
    }

    @Test
    void badArgumentsAreRefused() throws Exception {
        createProject("GIT_ARGS");
        // Names that git forbids, such as ones containing two dots or a tilde, are refused with
        // 400 before any repository work.
        assertEquals(400, status(adminKey(), "POST", "GIT_ARGS/git/branches/", "{\"name\":\"a..b\"}"));
        assertEquals(400, status(adminKey(), "POST", "GIT_ARGS/git/actions/switchBranch?branchName=x~1", null));
        // Switching to a branch that does not exist, and deleting master, are also refused with
        // 400.
        assertEquals(400, status(adminKey(), "POST", "GIT_ARGS/git/actions/switchBranch?branchName=nope", null));
        assertEquals(400, status(adminKey(), "POST", "GIT_ARGS/git/actions/deleteBranch", "{\"name\":\"master\"}"));
        assertEquals(400, status(adminKey(), "POST", "GIT_ARGS/git/tags/", "{\"name\":\"bad tag\"}"));
        // commitTo without commitFrom, or a commitFrom that does not resolve, is refused with 400.
        assertEquals(400, status(adminKey(), "GET", "GIT_ARGS/git/actions/diff?commitTo=abc", null));
        assertEquals(400, status(adminKey(), "GET", "GIT_ARGS/git/actions/diff?commitFrom=nosuchcommit", null));
        // An empty commit parameter and a blank remote URL are refused with 400.
        assertEquals(400, status(adminKey(), "POST", "GIT_ARGS/git/actions/revertToRevision?commit=", null));
        assertEquals(400, status(adminKey(), "POST", "GIT_ARGS/git/remotes/origin", "{\"url\":\" \"}"));
        // Resetting to the remote head is refused with 400 while the project has no remote.
        assertEquals(400, status(adminKey(), "POST", "GIT_ARGS/git/actions/resetToRemoteHeadState", null));
        assertEquals(400, status(adminKey(), "POST", "GIT_ARGS/git/actions/deleteTag", "{\"name\":\"nosuchtag\"}"));
        // An unknown project key answers 404 rather than 400 or 403.
        assertEquals(404, status(adminKey(), "GET", "NO_SUCH_PROJECT/git/status", null));
    }
}
