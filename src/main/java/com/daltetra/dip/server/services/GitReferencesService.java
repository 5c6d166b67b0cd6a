/*
 * Reference metadata is read and written in the caller's transaction. Pull and push run later in a
 * background task, one key at a time. Each reads its reference in a short read transaction, clones
 * the remote into a temporary folder and copies one folder either way. A pull then commits the
 * library folder in the project's git repository under a write transaction, while a push commits
 * and pushes from the clone. A failure on one key becomes a fatal message in the shared
 * InfoMessages and does not stop the other keys. Temporary clones are always removed in finally
 * blocks.
 */
package com.daltetra.dip.server.services;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.controllers.admin.AdminEditionController;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.reflect.TypeToken;

/**
 * External libraries of a project: folders of its library ({@code lib/} in the project's folder)
 * that mirror a folder of a remote git repository. The references are stored in the project's
 * {@code external-libraries.json}; pulls and pushes run as background tasks.
 */
@Service
public class GitReferencesService {
    static DKULogger logger = DKULogger.getLogger("dku.git.references");

    /** How long a start* call waits for its task before answering with the task's state. */
    private static final long WAIT_MS = 2000;

    @Autowired private FutureService futureService;
    @Autowired private TransactionService transactionService;

    /**
     * This is the content of the JSON file. The keys of gitReferences are always normalized paths,
     * and the LinkedHashMap keeps entries in the order they were put.
     */
    public static class ExternalLibraries {
        /** By path in the project's library. */
        public Map<String, GitModel.GitReference> gitReferences = new LinkedHashMap<>();
        /** Library paths added to the Python path of the project's code. */
        public List<String> pythonPath = new ArrayList<>();
    }

    /**
     * For project key P this gives "projects/P/external-libraries.json", a path inside the
     * transaction's store.
     */
    private static String file(String projectKey) {
        return "projects/" + projectKey + "/external-libraries.json";
    }

    private static ExternalLibraries read(String projectKey) {
        // A null result becomes empty maps and lists, so a project that has never had a reference
        // reads as having none and callers never see null.
        ExternalLibraries libs = TransactionContext.retrieve().readObjectUnsafe(file(projectKey), ExternalLibraries.class);
        return libs != null ? libs : new ExternalLibraries();
    }

    /** The path as a key: no leading, trailing or doubled slashes. */
    private static String normalize(String path) {
        // StringUtils.split drops empty tokens, so "/a//b/" gives "a/b" and null or "/" gives "".
        // Dot segments are kept, which is why libDir checks the resolved folder.
        return StringUtils.join(StringUtils.split(StringUtils.defaultString(path), '/'), '/');
    }

    /** The project's external libraries, read in the thread's transaction; passwords are left out. */
    public ExternalLibraries getProjectExternalLibraries(String projectKey) {
        ExternalLibraries libs = read(projectKey);
        // Passwords are cleared only on the objects returned here. getProjectGitReference keeps
        // them because pull and push need them for credentials.
        for (GitModel.GitReference ref : libs.gitReferences.values()) ref.remotePassword = null;
        return libs;
    }

    public GitModel.GitReference getProjectGitReference(String projectKey, String path) {
        // Lookup uses the normalized key, so "a/b/" and "/a/b" find the same reference.
        GitModel.GitReference ref = read(projectKey).gitReferences.get(normalize(path));
        if (ref == null) throw new NotFoundException("No git reference at " + path + " in project " + projectKey);
        return ref;
    }

    /** Adds or replaces the reference at the path, in the thread's write transaction; returns the path as stored. */
    public String setProjectGitReference(String projectKey, GitModel.GitReference ref, String path, boolean addToPythonPath) {
        // Only the remote is required here. The path is checked only when libDir builds the
        // folder, during a pull, a push or a deletion with its files.
        if (StringUtils.isBlank(ref.remote)) throw new IllegalArgumentException("The git reference needs a repository");
        String key = normalize(path);
        ExternalLibraries libs = read(projectKey);
        libs.gitReferences.put(key, ref);
        // The contains check keeps pythonPath free of duplicates. Replacing a reference with
        // addToPythonPath false leaves an existing entry in place.
        if (addToPythonPath && !libs.pythonPath.contains(key)) libs.pythonPath.add(key);
        TransactionContext.retrieveWrite().writeObject(file(projectKey), libs);
        return key;
    }

    /** Removes the reference, in the thread's write transaction, and with deleteDirectory its files. */
    public void removeProjectGitReference(String projectKey, String path, boolean deleteDirectory) throws IOException {
        String key = normalize(path);
        ExternalLibraries libs = read(projectKey);
        // A missing key fails here, before anything is written.
        if (libs.gitReferences.remove(key) == null) throw new NotFoundException("No git reference at " + path + " in project " + projectKey);
        // At most one entry can be removed, since setProjectGitReference never adds a path twice.
        libs.pythonPath.remove(key);
        TransactionContext.retrieveWrite().writeObject(file(projectKey), libs);
        // The files are deleted only after the metadata has been written, and the deletion is then
        // committed in the project's repository with the transaction's user as author.
        if (deleteDirectory) {
            File dir = libDir(projectKey, key);
            deleteRecursively(dir.toPath());
            commitLib(projectKey, key, TransactionContext.retrieve().getUser(), "Remove external library " + key);
        }
    }

    // ---------------------------------------------------------------- pull and push

    private static File libDir(String projectKey, String key) {
        File lib = AdminEditionController.GlobalCodeZone.LIB.getPath(projectKey).toFile();
        File dir = new File(lib, key);
        // An empty key would resolve to the library root itself, so it is rejected. A key such as
        // "a/../../x" resolves outside the root and fails the startsWith check, so nothing outside
        // lib is touched.
        if (key.isEmpty() || !dir.toPath().normalize().startsWith(lib.toPath().normalize())) {
            throw new IllegalArgumentException("Invalid git reference path: " + key);
        }
        return dir;
    }

    private static void deleteRecursively(Path p) throws IOException {
        // A path that is already gone is not an error; forceDelete removes folders together with
        // their content.
        if (Files.exists(p)) FileUtils.forceDelete(p.toFile());
    }

    /** Copies the folder's content, without git metadata. */
    private static void copyTree(Path from, Path to) throws IOException {
        // The filter leaves out every entry named ".git" at any depth, as well as symbolic links.
        FileUtils.copyDirectory(from.toFile(), to.toFile(), f -> !f.getName().equals(".git") && !Files.isSymbolicLink(f.toPath()));
    }

    private static CredentialsProvider credentials(GitModel.GitReference ref) {
        // With no login, the provider is null and the clone or push goes without credentials. A
        // login with a blank password sends "".
        return StringUtils.isBlank(ref.remoteLogin) ? null
                : new UsernamePasswordCredentialsProvider(ref.remoteLogin, StringUtils.defaultString(ref.remotePassword));
    }

    private static Path subPath(Path clone, GitModel.GitReference ref) {
        // A blank remotePath normalizes to "" and resolves to the clone root, meaning the whole
        // repository. The startsWith check rejects ".." segments that would leave the clone.
        Path p = clone.resolve(normalize(ref.remotePath)).normalize();
        if (!p.startsWith(clone)) throw new IllegalArgumentException("Invalid path in git repository: " + ref.remotePath);
        return p;
    }

    /** Commits the library folder's changes in the project's repository, under the write lock. */
    private void commitLib(String projectKey, String key, AuthCtx authCtx, String message) throws IOException {
        // The write transaction serves as the lock on the project's repository. Resources close in
        // reverse order, so Git is closed before the transaction ends.
        try (RWTransaction lock = transactionService.beginWriteAsLoggedInUser(authCtx);
             Git git = Git.open(ApplicationConfigurator.getFile("config", "projects", projectKey))) {
            // The pattern is relative to the repository opened above.
            String pattern = "lib/" + key;
            // A plain add stages new and modified files but not removals. The second add, with
            // setUpdate, stages deleted files too.
            git.add().addFilepattern(pattern).call();
            git.add().addFilepattern(pattern).setUpdate(true).call();
            // When nothing under the pattern changed, no empty commit is made.
            if (git.status().addPath(pattern).call().getUncommittedChanges().isEmpty()) return;
            PersonIdent ident = ProjectsJGitService.ident(authCtx);
            // setOnly limits the commit to the library folder, so other staged changes of the
            // project are not committed with it.
            git.commit().setMessage(message).setAuthor(ident).setCommitter(ident).setOnly(pattern).call();
        } catch (GitAPIException e) {
            throw new IOException("Cannot commit library changes of project " + projectKey, e);
        }
    }

    /** Clones the reference's repository in a temporary folder, at the reference's branch, tag or commit. */
    private static Path cloneRef(GitModel.GitReference ref) throws IOException, GitAPIException {
        Files.createDirectories(ApplicationConfigurator.getFile("tmp").toPath());
        // Each clone gets its own uniquely named folder under the tmp folder, so concurrent tasks
        // do not collide.
        Path tmp = Files.createTempDirectory(ApplicationConfigurator.getFile("tmp").toPath(), "git-ref-");
        try (Git clone = Git.cloneRepository().setURI(ref.remote).setDirectory(tmp.toFile())
                .setCredentialsProvider(credentials(ref)).call()) {
            Repository repo = clone.getRepository();
            String checkout = ref.checkout;
            // A blank checkout, or one naming the branch that was just cloned, keeps the clone as
            // it is.
            if (StringUtils.isBlank(checkout) || checkout.equals(repo.getBranch())) return tmp;
            // For a remote branch, a local tracking branch is created, so that push later finds it
            // under refs/heads.
            if (repo.findRef(Constants.R_REMOTES + "origin/" + checkout) != null) {
                clone.checkout().setCreateBranch(true).setName(checkout).setStartPoint("origin/" + checkout)
                        .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK).call();
            } else if (repo.resolve(checkout + "^{commit}") != null) {
                clone.checkout().setName(repo.resolve(checkout + "^{commit}").name()).call();
            } else {
                throw new IllegalArgumentException("No branch, tag or commit '" + checkout + "' in " + ref.remote);
            }
        } catch (IOException | GitAPIException | RuntimeException e) {
            cleanup(tmp);
            throw e;
        }
        return tmp;
    }

    /** Replaces the library folder with the referenced folder of the remote repository. */
    private void pull(String projectKey, String key, AuthCtx authCtx, InfoMessage.InfoMessages messages) {
        // The value stays null until a clone exists, so the finally block has nothing to remove if
        // an earlier step fails.
        Path tmp = null;
        try {
            GitModel.GitReference ref;
            // This code runs in the background task's thread, so it opens its own short read
            // transaction just to fetch the reference.
            try (var t = transactionService.beginRead()) {
                ref = getProjectGitReference(projectKey, key);
            }
            // The path is validated before cloning, so a bad key fails without any network access.
            File dir = libDir(projectKey, key);
            tmp = cloneRef(ref);
            Path source = subPath(tmp, ref);
            // This is checked before the library folder is deleted, so a missing remote folder
            // leaves the local library untouched.
            if (!Files.isDirectory(source)) throw new IllegalArgumentException("No folder '" + ref.remotePath + "' in " + ref.remote);
            // The folder is deleted and recreated rather than merged, so files removed upstream
            // also disappear locally.
            deleteRecursively(dir.toPath());
            Files.createDirectories(dir.toPath());
            copyTree(source, dir.toPath());
            commitLib(projectKey, key, authCtx, "Update external library " + key + " from " + ref.remote);
            messages.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Updated " + key, "from " + ref.remote
                    + (StringUtils.isBlank(ref.checkout) ? "" : " at " + ref.checkout)));
        } catch (Exception e) {
            logger.warn("Cannot update external library " + key + " of project " + projectKey, e);
            messages.withFatal(GitCodes.ERR_GIT_REMOTE_COMMAND_FAILED, "Cannot update " + key + ": " + e.getMessage());
        } finally {
            cleanup(tmp);
        }
    }

    /** Replaces the referenced folder of the remote repository with the library folder, and pushes a commit. */
    private void push(String projectKey, String key, String commitMessage, AuthCtx authCtx, InfoMessage.InfoMessages messages) {
        Path tmp = null;
        try {
            GitModel.GitReference ref;
            try (var t = transactionService.beginRead()) {
                ref = getProjectGitReference(projectKey, key);
            }
            File dir = libDir(projectKey, key);
            // Without a local folder there is nothing to copy. Pushing anyway would empty the
            // remote folder, so the push is refused.
            if (!dir.isDirectory()) throw new IllegalArgumentException("Library folder " + key + " does not exist; pull it first");
            tmp = cloneRef(ref);
            try (Git clone = Git.open(tmp.toFile())) {
                String branch = clone.getRepository().getBranch();
                // After a tag or commit checkout, getBranch returns a commit id with no refs/heads
                // entry, so pushing is refused.
                if (clone.getRepository().findRef(Constants.R_HEADS + branch) == null) {
                    throw new IllegalArgumentException("The reference checks out '" + ref.checkout + "', which is not a branch: cannot push");
                }
                Path target = subPath(tmp, ref);
                // When the remote path is the whole repository, everything except .git is deleted,
                // since deleting the clone root would also remove the clone.
                if (target.equals(tmp)) {
                    try (Stream<Path> files = Files.list(tmp)) {
                        for (Path f : files.filter(f -> !f.getFileName().toString().equals(".git")).toList()) deleteRecursively(f);
                    }
                } else {
                    deleteRecursively(target);
                }
                Files.createDirectories(target);
                copyTree(dir.toPath(), target);
                // Additions are staged first, then deletions, in the same way as in commitLib.
                clone.add().addFilepattern(".").call();
                clone.add().addFilepattern(".").setUpdate(true).call();
                // A clean status means the library already matches the remote folder. In that case
                // there is no commit and no push, and the finally block still removes the clone.
                if (clone.status().call().isClean()) {
                    messages.addMessage(InfoMessage.of(InfoMessage.Severity.INFO, null, "Nothing to push for " + key, null));
                    return;
                }
                PersonIdent ident = ProjectsJGitService.ident(authCtx);
                // The default message is, for example, "Update libs/common from project P" for
                // remotePath "libs/common", or "Update files from project P" when remotePath is
                // blank.
                String msg = StringUtils.isBlank(commitMessage) ? "Update " + StringUtils.defaultIfBlank(ref.remotePath, "files") + " from project " + projectKey : commitMessage;
                clone.commit().setMessage(msg).setAuthor(ident).setCommitter(ident).call();
                // Only the checked-out branch is pushed, to the branch of the same name on the
                // remote.
                for (PushResult pr : clone.push().setCredentialsProvider(credentials(ref))
                        .setRefSpecs(new RefSpec(Constants.R_HEADS + branch + ":" + Constants.R_HEADS + branch)).call()) {
                    for (RemoteRefUpdate u : pr.getRemoteUpdates()) {
                        // Any other status, such as a rejected non-fast-forward, throws. The
                        // commit existed only in the clone, which is discarded.
                        if (u.getStatus() != RemoteRefUpdate.Status.OK && u.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                            throw new IllegalStateException("The remote refused the push: " + u.getStatus());
                        }
                    }
                }
                messages.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Pushed " + key, "to " + ref.remote + " on branch " + branch));
            }
        } catch (Exception e) {
            logger.warn("Cannot push external library " + key + " of project " + projectKey, e);
            messages.withFatal(GitCodes.ERR_GIT_REMOTE_COMMAND_FAILED, "Cannot push " + key + ": " + e.getMessage());
        } finally {
            cleanup(tmp);
        }
    }

    /**
     * This never throws, so it can run in finally blocks without hiding the failure that led
     * there.
     */
    private static void cleanup(Path tmp) {
        if (tmp == null) return;
        try {
            deleteRecursively(tmp);
        } catch (IOException e) {
            logger.warn("Cannot remove " + tmp, e);
        }
    }

    /**
     * Each run reports its own outcome into the messages shared by all keys of one task.
     */
    private interface RefsWork {
        void run(String key, InfoMessage.InfoMessages messages);
    }

    /** Runs the work on the given references (all of them if null) as a background task of the caller. */
    private FutureResponse<InfoMessage.InfoMessages> start(String projectKey, String action, List<String> keys, AuthCtx authCtx, RefsWork work) throws InterruptedException {
        List<String> refs;
        // With null keys, the list is fixed now in a read transaction, so references added after
        // the task starts are not processed.
        if (keys == null) {
            try (var t = transactionService.beginRead()) {
                refs = new ArrayList<>(read(projectKey).gitReferences.keySet());
            }
        } else {
            refs = keys;
        }
        // The response comes when the task ends or after WAIT_MS, whichever is first.
        return futureService.runFuture(new SimpleFutureThread<InfoMessage.InfoMessages>(authCtx) {
            @Override
            public FuturePayload getPayload() {
                // For a pull on project P, the payload reads "pull external libraries of P".
                FuturePayload payload = FuturePayload.newSimple(action, action + " external libraries of " + projectKey);
                payload.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, projectKey, projectKey, "PROJECT"));
                return payload;
            }

            @Override
            protected InfoMessage.InfoMessages compute() {
                InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
                // Keys are processed one after another, in list order, all writing to one messages
                // object.
                for (String key : refs) work.run(key, messages);
                return messages;
            }
        }, WAIT_MS, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {});
    }

    public FutureResponse<InfoMessage.InfoMessages> startPullProjectGitRef_NT(String projectKey, String gitRef, AuthCtx authCtx) throws InterruptedException {
        String key = normalize(gitRef);
        try (var t = transactionService.beginRead()) {
            // The reference is checked in the caller's thread, so an unknown path throws
            // NotFoundException right away instead of surfacing as a task message.
            getProjectGitReference(projectKey, key);
        }
        return start(projectKey, "pull", List.of(key), authCtx, (k, m) -> pull(projectKey, k, authCtx, m));
    }

    public FutureResponse<InfoMessage.InfoMessages> startPullProjectGitRefs_NT(String projectKey, AuthCtx authCtx) throws InterruptedException {
        // There is no check here. A project without references gives a task that returns no
        // messages.
        return start(projectKey, "pull", null, authCtx, (k, m) -> pull(projectKey, k, authCtx, m));
    }

    public FutureResponse<InfoMessage.InfoMessages> startPushProjectGitRef_NT(String projectKey, String commitMessage, String gitRef, AuthCtx authCtx) throws InterruptedException {
        String key = normalize(gitRef);
        try (var t = transactionService.beginRead()) {
            // As with the single pull, an unknown path fails before any task starts.
            getProjectGitReference(projectKey, key);
        }
        return start(projectKey, "push", List.of(key), authCtx, (k, m) -> push(projectKey, k, commitMessage, authCtx, m));
    }

    public FutureResponse<InfoMessage.InfoMessages> startPushProjectGitRefs_NT(String projectKey, String commitMessage, AuthCtx authCtx) throws InterruptedException {
        return start(projectKey, "push", null, authCtx, (k, m) -> push(projectKey, k, commitMessage, authCtx, m));
    }
}
