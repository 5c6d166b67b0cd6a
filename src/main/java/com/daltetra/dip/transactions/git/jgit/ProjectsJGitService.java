package com.daltetra.dip.transactions.git.jgit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RevertCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.BranchConfig;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.TrackingRefUpdate;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

/**
 * The git repository of each project ({@code config/projects/<KEY>}), through JGit. Methods that
 * change the repository hold the config store's write lock (a write transaction) while they work, so
 * they never interleave with a transaction's commit. A remote is any URL JGit reaches, such as a
 * local bare repository.
 */
@Service
public class ProjectsJGitService {
    static DKULogger logger = DKULogger.getLogger("dku.git.projects");

    /** Git config keys recording the project (and its branch) a branch duplicate was made from. */
    private static final String DIP_SECTION = "dip";
    private static final String ORIGIN_PROJECT_KEY = "originProjectKey";
    private static final String ORIGIN_BRANCH = "originBranch";
    private static final String ORIGIN_REF_PREFIX = "refs/dip/origin/";

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;

    private File projectDir(String projectKey) {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.getMandatoryUnsafe(projectKey);
        }
        File dir = ApplicationConfigurator.getFile("config", "projects", projectKey);
        if (!new File(dir, ".git").exists()) throw new NotFoundException("Project " + projectKey + " has no git repository");
        return dir;
    }

    private Git open(String projectKey) throws IOException {
        return Git.open(projectDir(projectKey));
    }

    /** The git author and committer of a change made by the caller. */
    public static PersonIdent ident(AuthCtx authCtx) {
        String who = authCtx == null ? "dip" : authCtx.getAssociatedDSSUserOrIdentifier();
        return new PersonIdent(who, who + "@localhost");
    }

    private RWTransaction lock(AuthCtx authCtx) {
        return transactionService.beginWriteAsLoggedInUser(authCtx);
    }

    /** The commit the revision names, or null if it names none. */
    private static ObjectId resolveCommit(Repository repo, String revision) throws IOException {
        try {
            return StringUtils.isBlank(revision) ? null : repo.resolve(revision + "^{commit}");
        } catch (org.eclipse.jgit.errors.MissingObjectException | org.eclipse.jgit.errors.IncorrectObjectTypeException
                 | org.eclipse.jgit.errors.RevisionSyntaxException e) {
            return null;
        }
    }

    private static ObjectId resolveMandatory(Repository repo, String revision) throws IOException {
        ObjectId id = resolveCommit(repo, revision);
        if (id == null) throw new IllegalArgumentException("Unknown commit: " + revision);
        return id;
    }

    // ---------------------------------------------------------------- status, branches

    public String getCurrentBranch_NT(String projectKey) throws IOException {
        try (Git git = open(projectKey)) {
            return git.getRepository().getBranch();
        }
    }

    public GitModel.GitFullStatus getFullStatus_NT(String projectKey, AuthCtx authCtx) throws IOException, GitAPIException {
        GitModel.GitFullStatus status = new GitModel.GitFullStatus();
        try (Git git = open(projectKey)) {
            Repository repo = git.getRepository();
            status.currentBranch = repo.getBranch();
            for (RemoteConfig rc : git.remoteList().call()) {
                status.remotes.add(new GitModel.GitRemote(rc.getName(), rc.getURIs().isEmpty() ? null : rc.getURIs().get(0).toString()));
            }
            BranchTrackingStatus bts = BranchTrackingStatus.of(repo, status.currentBranch);
            if (bts != null) status.trackingCount = new GitModel.GitTrackingCount(bts.getAheadCount(), bts.getBehindCount());

            StoredConfig config = repo.getConfig();
            String origin = config.getString(DIP_SECTION, null, ORIGIN_PROJECT_KEY);
            String originBranch = config.getString(DIP_SECTION, null, ORIGIN_BRANCH);
            if (origin != null) {
                status.originProjectKey = origin;
                status.trackingCountWithOriginProject = trackingWithOrigin(git, origin, originBranch);
            }
        }
        return status;
    }

    /**
     * Brings the origin project's branch into a private ref of this repository (a local fetch that
     * touches no branch) and counts the commits on each side; null if the origin is gone.
     */
    private GitModel.GitTrackingCount trackingWithOrigin(Git git, String originProjectKey, String originBranch) throws IOException {
        File originDir = ApplicationConfigurator.getFile("config", "projects", originProjectKey);
        if (originBranch == null || !new File(originDir, ".git").exists()) return null;
        String privateRef = ORIGIN_REF_PREFIX + originBranch;
        try {
            git.fetch().setRemote(originDir.getAbsolutePath())
                    .setRefSpecs(new RefSpec("+" + Constants.R_HEADS + originBranch + ":" + privateRef)).call();
        } catch (GitAPIException e) {
            logger.warn("Cannot read origin project " + originProjectKey + ": " + e.getMessage());
            return null;
        }
        Repository repo = git.getRepository();
        ObjectId head = repo.resolve(Constants.HEAD);
        ObjectId other = repo.resolve(privateRef);
        if (head == null || other == null) return null;
        try (RevWalk walk = new RevWalk(repo)) {
            RevCommit local = walk.parseCommit(head);
            RevCommit remote = walk.parseCommit(other);
            walk.setRevFilter(RevFilter.MERGE_BASE);
            walk.markStart(local);
            walk.markStart(remote);
            RevCommit base = walk.next();
            walk.reset();
            walk.setRevFilter(RevFilter.ALL);
            int ahead = RevWalkUtils.count(walk, local, base);
            walk.reset();
            int behind = RevWalkUtils.count(walk, remote, base);
            return new GitModel.GitTrackingCount(ahead, behind);
        }
    }

    public GitModel.GitWorkingTreeStatus getWorkingCopyStatus_NT(String projectKey) throws IOException, GitAPIException {
        try (Git git = open(projectKey)) {
            Status s = git.status().call();
            GitModel.GitWorkingTreeStatus ret = new GitModel.GitWorkingTreeStatus();
            ret.clean = s.isClean();
            ret.hasUncommittedChanges = s.hasUncommittedChanges();
            ret.added = s.getAdded();
            ret.changed = s.getChanged();
            ret.removed = s.getRemoved();
            ret.missing = s.getMissing();
            ret.modified = s.getModified();
            ret.conflicting = s.getConflicting();
            ret.untracked = s.getUntracked();
            ret.untrackedFolders = s.getUntrackedFolders();
            return ret;
        }
    }

    public GitModel.GitBranches listBranches_NT(String projectKey) throws IOException, GitAPIException {
        GitModel.GitBranches ret = new GitModel.GitBranches();
        try (Git git = open(projectKey)) {
            for (Ref r : git.branchList().call()) ret.local.add(Repository.shortenRefName(r.getName()));
            for (Ref r : git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE).call()) {
                ret.remote.add(r.getName().substring(Constants.R_REMOTES.length()));
            }
        }
        return ret;
    }

    /** The local branch names, and with includeRemote also the names of the remotes' branches (without the remote). */
    public Set<String> listAvailableBranches_NT(String projectKey, boolean includeRemote) throws IOException, GitAPIException {
        GitModel.GitBranches branches = listBranches_NT(projectKey);
        Set<String> ret = new TreeSet<>(branches.local);
        if (includeRemote) {
            for (String r : branches.remote) ret.add(StringUtils.substringAfter(r, "/"));
        }
        return ret;
    }

    /**
     * Creates the branch in the project's repository at the commit (HEAD if blank) and switches to
     * it. When the branch is made in a copy of another project (originProjectKey differs), the
     * copy remembers its origin and the origin's branch, for the tracking count of its status.
     */
    public String createBranch_NT(AuthCtx authCtx, String originProjectKey, String projectKey, String branchName, String commit) throws IOException, GitAPIException {
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey)) {
            Repository repo = git.getRepository();
            String originBranch = repo.getBranch();
            ObjectId start = StringUtils.isBlank(commit) ? resolveMandatory(repo, Constants.HEAD) : resolveMandatory(repo, commit);
            git.checkout().setCreateBranch(true).setName(branchName).setStartPoint(start.name()).call();
            if (!originProjectKey.equals(projectKey)) {
                StoredConfig config = repo.getConfig();
                config.setString(DIP_SECTION, null, ORIGIN_PROJECT_KEY, originProjectKey);
                config.setString(DIP_SECTION, null, ORIGIN_BRANCH, originBranch);
                config.save();
            }
            return "Created branch " + branchName + " at " + start.name() + " and switched to it";
        }
    }

    public GitRemoteCommands.GitCommandResult checkoutBranch_NT(AuthCtx authCtx, String projectKey, String branchName, DKUtils.SmartLogTailBuilder logBuilder) throws IOException {
        GitRemoteCommands.GitCommandResult result = new GitRemoteCommands.GitCommandResult();
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey)) {
            Repository repo = git.getRepository();
            if (repo.findRef(Constants.R_HEADS + branchName) != null) {
                git.checkout().setName(branchName).call();
            } else {
                // A branch of a remote only: make a local branch that tracks it.
                Ref remoteRef = git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE).call().stream()
                        .filter(r -> StringUtils.substringAfter(r.getName().substring(Constants.R_REMOTES.length()), "/").equals(branchName))
                        .findFirst().orElse(null);
                if (remoteRef == null) throw new IllegalArgumentException("No branch named '" + branchName + "'");
                git.checkout().setCreateBranch(true).setName(branchName).setStartPoint(remoteRef.getName())
                        .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK).call();
            }
            logBuilder.appendLine("Switched to branch '" + branchName + "'");
            result.commandSucceeded = true;
        } catch (GitAPIException e) {
            fail(result, logBuilder, "Cannot switch to branch " + branchName, e);
        }
        return result;
    }

    public void deleteLocalBranch_NT(String projectKey, String branchName, boolean force) throws IOException, GitAPIException {
        try (RWTransaction lock = lock(null); Git git = open(projectKey)) {
            Repository repo = git.getRepository();
            if (repo.findRef(Constants.R_HEADS + branchName) == null) throw new IllegalArgumentException("No local branch named '" + branchName + "'");
            if (branchName.equals(repo.getBranch())) throw new IllegalArgumentException("Cannot delete the current branch");
            git.branchDelete().setBranchNames(Constants.R_HEADS + branchName).setForce(force).call();
        }
    }

    /** Forgets the remote's branch here, and with deleteRemotely also deletes it on the remote. */
    public void deleteRemoteBranch_NT(AuthCtx authCtx, String projectKey, String branchName, boolean force, boolean deleteRemotely, String remoteName) throws IOException, GitAPIException {
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey)) {
            String trackingRef = Constants.R_REMOTES + remoteName + "/" + branchName;
            if (git.getRepository().findRef(trackingRef) == null) throw new IllegalArgumentException("No branch '" + branchName + "' on remote " + remoteName);
            if (deleteRemotely) {
                PushResult pr = git.push().setRemote(remoteName).setRefSpecs(new RefSpec(":" + Constants.R_HEADS + branchName)).setForce(force).call().iterator().next();
                RemoteRefUpdate u = pr.getRemoteUpdate(Constants.R_HEADS + branchName);
                if (u != null && u.getStatus() != RemoteRefUpdate.Status.OK && u.getStatus() != RemoteRefUpdate.Status.NON_EXISTING) {
                    throw new IllegalStateException("Remote refused to delete branch " + branchName + ": " + u.getStatus());
                }
            }
            git.branchDelete().setBranchNames(trackingRef).setForce(true).call();
        }
    }

    // ---------------------------------------------------------------- remotes

    public String addOrSetRepository_NT(String projectKey, String remoteName, String remoteUrl, AuthCtx authCtx) throws IOException, GitAPIException {
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey)) {
            URIish uri;
            try {
                uri = new URIish(remoteUrl);
            } catch (java.net.URISyntaxException e) {
                throw new IllegalArgumentException("Invalid remote URL: " + remoteUrl);
            }
            boolean exists = git.remoteList().call().stream().anyMatch(r -> r.getName().equals(remoteName));
            if (exists) {
                git.remoteSetUrl().setRemoteName(remoteName).setRemoteUri(uri).call();
                return "Remote " + remoteName + " now points to " + remoteUrl;
            }
            git.remoteAdd().setName(remoteName).setUri(uri).call();
            return "Added remote " + remoteName + " pointing to " + remoteUrl;
        }
    }

    /** Makes each local branch without upstream track the same-named branch of the remote. */
    public void setUpstreamForLocalBranches_NT(AuthCtx authCtx, String remoteName, String projectKey) throws IOException, GitAPIException {
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey)) {
            StoredConfig config = git.getRepository().getConfig();
            for (Ref r : git.branchList().call()) {
                String name = Repository.shortenRefName(r.getName());
                if (config.getString("branch", name, "remote") != null) continue;
                config.setString("branch", name, "remote", remoteName);
                config.setString("branch", name, "merge", Constants.R_HEADS + name);
            }
            config.save();
        }
    }

    public String removeRemoteRepository_NT(String projectKey, String remoteName, AuthCtx authCtx) throws IOException, GitAPIException {
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey)) {
            if (git.remoteList().call().stream().noneMatch(r -> r.getName().equals(remoteName))) {
                throw new IllegalArgumentException("No remote named '" + remoteName + "'");
            }
            git.remoteRemove().setRemoteName(remoteName).call();
            // Branches that tracked the remote no longer have an upstream.
            StoredConfig config = git.getRepository().getConfig();
            for (String branch : config.getSubsections("branch")) {
                if (remoteName.equals(config.getString("branch", branch, "remote"))) {
                    config.unset("branch", branch, "remote");
                    config.unset("branch", branch, "merge");
                }
            }
            config.save();
            return "Removed remote " + remoteName;
        }
    }

    // ---------------------------------------------------------------- fetch, pull, push, reset

    private static void fail(GitRemoteCommands.GitCommandResult result, DKUtils.SmartLogTailBuilder logBuilder, String what, Exception e) {
        logger.warn(what, e);
        result.commandSucceeded = false;
        logBuilder.appendLine(what + ": " + e.getMessage());
        result.messages.withFatal(GitCodes.ERR_GIT_REMOTE_COMMAND_FAILED, what + ": " + e.getMessage());
    }

    private static void logFetch(FetchResult fr, DKUtils.SmartLogTailBuilder logBuilder) {
        if (StringUtils.isNotBlank(fr.getMessages())) logBuilder.appendLine(fr.getMessages().trim());
        for (TrackingRefUpdate u : fr.getTrackingRefUpdates()) {
            logBuilder.appendLine(u.getResult() + " " + u.getRemoteName() + " -> " + u.getLocalName()
                    + " (" + u.getOldObjectId().abbreviate(7).name() + ".." + u.getNewObjectId().abbreviate(7).name() + ")");
        }
    }

    public GitRemoteCommands.GitCommandResult fetch_NT(String projectKey, String remoteName, AuthCtx authCtx, DKUtils.SmartLogTailBuilder logBuilder) throws IOException {
        GitRemoteCommands.GitCommandResult result = new GitRemoteCommands.GitCommandResult();
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey)) {
            logBuilder.appendLine("Fetching from " + remoteName);
            logFetch(git.fetch().setRemote(remoteName).setRemoveDeletedRefs(true).call(), logBuilder);
            result.commandSucceeded = true;
        } catch (GitAPIException e) {
            fail(result, logBuilder, "Fetch from " + remoteName + " failed", e);
        }
        return result;
    }

    public GitRemoteCommands.GitCommandResult pullRebase_NT(String projectKey, String remoteName, String branchName, AuthCtx authCtx, DKUtils.SmartLogTailBuilder logBuilder) throws IOException {
        GitRemoteCommands.GitCommandResult result = new GitRemoteCommands.GitCommandResult();
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey)) {
            logBuilder.appendLine("Pulling " + remoteName + "/" + branchName + " with rebase");
            PullResult pr = git.pull().setRemote(remoteName).setRemoteBranchName(branchName).setRebase(true).call();
            if (pr.getFetchResult() != null) logFetch(pr.getFetchResult(), logBuilder);
            if (pr.getRebaseResult() != null) {
                logBuilder.appendLine("Rebase: " + pr.getRebaseResult().getStatus());
                if (!pr.getRebaseResult().getStatus().isSuccessful()) {
                    // Leave the project as it was rather than in the middle of a rebase.
                    git.rebase().setOperation(org.eclipse.jgit.api.RebaseCommand.Operation.ABORT).call();
                    logBuilder.appendLine("Rebase aborted");
                }
            }
            result.commandSucceeded = pr.isSuccessful();
            if (!pr.isSuccessful()) {
                result.messages.withFatal(GitCodes.ERR_GIT_REMOTE_COMMAND_FAILED, "Pull from " + remoteName + " failed: "
                        + (pr.getRebaseResult() != null ? pr.getRebaseResult().getStatus() : "no result"));
            }
        } catch (GitAPIException e) {
            fail(result, logBuilder, "Pull from " + remoteName + " failed", e);
        }
        return result;
    }

    /** Pushes the branch (the current one if blank) and makes it track the remote's branch. */
    public GitRemoteCommands.GitCommandResult push_NT(AuthCtx authCtx, String projectKey, String remoteName, String branchName, DKUtils.SmartLogTailBuilder logBuilder) throws IOException {
        GitRemoteCommands.GitCommandResult result = new GitRemoteCommands.GitCommandResult();
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey)) {
            Repository repo = git.getRepository();
            String branch = StringUtils.isBlank(branchName) ? repo.getBranch() : branchName;
            if (repo.findRef(Constants.R_HEADS + branch) == null) throw new IllegalArgumentException("No local branch named '" + branch + "'");
            logBuilder.appendLine("Pushing " + branch + " to " + remoteName);
            boolean ok = true;
            for (PushResult pr : git.push().setRemote(remoteName).setRefSpecs(new RefSpec(Constants.R_HEADS + branch + ":" + Constants.R_HEADS + branch)).call()) {
                if (StringUtils.isNotBlank(pr.getMessages())) logBuilder.appendLine(pr.getMessages().trim());
                for (RemoteRefUpdate u : pr.getRemoteUpdates()) {
                    logBuilder.appendLine(u.getStatus() + " " + u.getSrcRef() + " -> " + u.getRemoteName() + (u.getMessage() != null ? " (" + u.getMessage() + ")" : ""));
                    if (u.getStatus() != RemoteRefUpdate.Status.OK && u.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) ok = false;
                }
            }
            if (ok) {
                StoredConfig config = repo.getConfig();
                if (config.getString("branch", branch, "remote") == null) {
                    config.setString("branch", branch, "remote", remoteName);
                    config.setString("branch", branch, "merge", Constants.R_HEADS + branch);
                    config.save();
                }
            } else {
                result.messages.withFatal(GitCodes.ERR_GIT_REMOTE_COMMAND_FAILED, "The remote refused the push of " + branch);
            }
            result.commandSucceeded = ok;
        } catch (GitAPIException e) {
            fail(result, logBuilder, "Push to " + remoteName + " failed", e);
        }
        return result;
    }

    /**
     * Resets the current branch, the index and the files to the remote's branch (hard reset). A
     * blank remote or branch is taken from the upstream of the current branch.
     */
    public void resetToUpstream_NT(AuthCtx authCtx, String projectKey, String remoteName, String branchName) throws IOException, GitAPIException {
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey)) {
            Repository repo = git.getRepository();
            BranchConfig bc = new BranchConfig(repo.getConfig(), repo.getBranch());
            String remote = StringUtils.isBlank(remoteName) ? bc.getRemote() : remoteName;
            String merge = StringUtils.isBlank(branchName) ? bc.getMerge() : Constants.R_HEADS + branchName;
            if (remote == null || merge == null) throw new IllegalArgumentException("Branch " + repo.getBranch() + " has no upstream branch");
            String target = Constants.R_REMOTES + remote + "/" + Repository.shortenRefName(merge);
            if (repo.findRef(target) == null) throw new IllegalArgumentException("Unknown remote branch " + Repository.shortenRefName(target) + " (fetch first)");
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(target).call();
            git.clean().setCleanDirectories(true).call();
        }
    }

    /** Drops every uncommitted change, untracked files included. */
    public void resetToHead_NT(AuthCtx authCtx, String projectKey) throws IOException, GitAPIException {
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey)) {
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(Constants.HEAD).call();
            git.clean().setCleanDirectories(true).call();
        }
    }

    // ---------------------------------------------------------------- commit, log, diff

    /** Commits every change of the project's files as the caller; fails if there is none. */
    public void commitObject(TaggableObjectsService.TaggableObjectRef ref, AuthCtx authCtx, String message) throws IOException, GitAPIException {
        try (RWTransaction lock = lock(authCtx); Git git = open(ref.projectKey)) {
            if (git.status().call().isClean()) throw new IllegalArgumentException("Nothing to commit");
            git.add().addFilepattern(".").call();
            git.add().addFilepattern(".").setUpdate(true).call();
            PersonIdent who = ident(authCtx);
            String msg = StringUtils.isBlank(message) ? "Commit by " + who.getName() : message;
            git.commit().setMessage(msg).setAuthor(who).setCommitter(who).call();
        }
    }

    private static Map<ObjectId, Set<GitModel.GitTag>> tagsByCommit(Repository repo) throws IOException {
        Map<ObjectId, Set<GitModel.GitTag>> ret = new HashMap<>();
        for (GitModel.GitTag tag : readTags(repo)) {
            ret.computeIfAbsent(ObjectId.fromString(tag.commitId), k -> new LinkedHashSet<>()).add(tag);
        }
        return ret;
    }

    private static GitModel.DKULogEntry logEntry(RevCommit c, Map<ObjectId, Set<GitModel.GitTag>> tags) {
        GitModel.DKULogEntry e = new GitModel.DKULogEntry();
        e.commitId = c.getName();
        e.author = c.getAuthorIdent().getName();
        e.timestamp = c.getAuthorIdent().getWhenAsInstant().toEpochMilli();
        e.message = c.getFullMessage();
        if (tags != null && tags.containsKey(c.getId())) e.tags.addAll(tags.get(c.getId()));
        return e;
    }

    /** Up to count commits from startCommit (HEAD if blank), newest first, touching the path if given. */
    public DSSGitModel.ObjectLog getObjectLog(TaggableObjectsService.TaggableObjectRef ref, String startCommit, int count, String path) throws IOException, GitAPIException {
        if (count <= 0) throw new IllegalArgumentException("count must be positive");
        DSSGitModel.ObjectLog log = new DSSGitModel.ObjectLog();
        try (Git git = open(ref.projectKey)) {
            Repository repo = git.getRepository();
            if (repo.resolve(Constants.HEAD) == null) return log;
            LogCommand cmd = git.log().add(StringUtils.isBlank(startCommit) ? resolveMandatory(repo, Constants.HEAD) : resolveMandatory(repo, startCommit))
                    .setMaxCount(count + 1);
            if (StringUtils.isNotBlank(path)) cmd.addPath(path);
            Map<ObjectId, Set<GitModel.GitTag>> tags = tagsByCommit(repo);
            for (RevCommit c : cmd.call()) {
                if (log.logEntries.size() == count) {
                    log.nextCommit = c.getName();
                    break;
                }
                log.logEntries.add(logEntry(c, tags));
            }
        }
        return log;
    }

    private static AbstractTreeIterator treeOf(Repository repo, RevCommit c) throws IOException {
        if (c == null) return new EmptyTreeIterator();
        CanonicalTreeParser p = new CanonicalTreeParser();
        try (var reader = repo.newObjectReader()) {
            p.reset(reader, c.getTree());
        }
        return p;
    }

    /** Fills the entries and counts of a diff between two trees. */
    private static int[] fillDiff(Repository repo, AbstractTreeIterator from, AbstractTreeIterator to, List<GitModel.DKUDiffEntry> out) throws IOException {
        int added = 0, removed = 0;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (DiffFormatter df = new DiffFormatter(buf)) {
            df.setRepository(repo);
            df.setDiffComparator(RawTextComparator.DEFAULT);
            df.setDetectRenames(true);
            for (DiffEntry d : df.scan(from, to)) {
                GitModel.DKUDiffEntry e = new GitModel.DKUDiffEntry();
                e.changeType = GitModel.DKUChangeType.valueOf(d.getChangeType().name());
                e.oldPath = d.getOldPath();
                e.newPath = d.getNewPath();
                GitModel.FileChange fc = new GitModel.FileChange();
                for (var edit : df.toFileHeader(d).toEditList()) {
                    fc.addedLines += edit.getLengthB();
                    fc.removedLines += edit.getLengthA();
                }
                buf.reset();
                df.format(d);
                df.flush();
                fc.c = List.of(buf.toString(StandardCharsets.UTF_8).split("\n"));
                e.fileChange = fc;
                added += fc.addedLines;
                removed += fc.removedLines;
                out.add(e);
            }
        }
        return new int[] {added, removed};
    }

    /** The uncommitted changes: from HEAD to the files as they are, untracked files included. */
    public DSSGitModel.ObjectDiff prepareObjectCommit(TaggableObjectsService.TaggableObjectRef ref) throws IOException {
        DSSGitModel.ObjectDiff diff = new DSSGitModel.ObjectDiff();
        try (Git git = open(ref.projectKey); RevWalk walk = new RevWalk(git.getRepository())) {
            Repository repo = git.getRepository();
            ObjectId head = repo.resolve(Constants.HEAD);
            RevCommit headCommit = head == null ? null : walk.parseCommit(head);
            if (headCommit != null) diff.commitFrom = logEntry(headCommit, tagsByCommit(repo));
            int[] counts = fillDiff(repo, treeOf(repo, headCommit), new FileTreeIterator(repo), diff.diffEntries);
            diff.addedLines = counts[0];
            diff.removedLines = counts[1];
            diff.changedFiles = diff.diffEntries.size();
        }
        return diff;
    }

    public GitModel.SingleCommitObjectDiff getSingleCommitDiff(String projectKey, String commit) throws IOException {
        GitModel.SingleCommitObjectDiff diff = new GitModel.SingleCommitObjectDiff();
        try (Git git = open(projectKey); RevWalk walk = new RevWalk(git.getRepository())) {
            Repository repo = git.getRepository();
            RevCommit c = walk.parseCommit(resolveMandatory(repo, commit));
            RevCommit parent = c.getParentCount() > 0 ? walk.parseCommit(c.getParent(0)) : null;
            diff.commit = logEntry(c, tagsByCommit(repo));
            int[] counts = fillDiff(repo, treeOf(repo, parent), treeOf(repo, c), diff.diffEntries);
            diff.addedLines = counts[0];
            diff.removedLines = counts[1];
            diff.changedFiles = diff.diffEntries.size();
        }
        return diff;
    }

    public DSSGitModel.ObjectDiff getObjectDiff(TaggableObjectsService.TaggableObjectRef ref, String commitFrom, String commitTo) throws IOException {
        DSSGitModel.ObjectDiff diff = new DSSGitModel.ObjectDiff();
        try (Git git = open(ref.projectKey); RevWalk walk = new RevWalk(git.getRepository())) {
            Repository repo = git.getRepository();
            RevCommit from = walk.parseCommit(resolveMandatory(repo, commitFrom));
            RevCommit to = walk.parseCommit(resolveMandatory(repo, commitTo));
            Map<ObjectId, Set<GitModel.GitTag>> tags = tagsByCommit(repo);
            diff.commitFrom = logEntry(from, tags);
            diff.commitTo = logEntry(to, tags);
            int[] counts = fillDiff(repo, treeOf(repo, from), treeOf(repo, to), diff.diffEntries);
            diff.addedLines = counts[0];
            diff.removedLines = counts[1];
            diff.changedFiles = diff.diffEntries.size();
        }
        return diff;
    }

    // ---------------------------------------------------------------- tags

    private static List<GitModel.GitTag> readTags(Repository repo) throws IOException {
        List<GitModel.GitTag> ret = new ArrayList<>();
        try (RevWalk walk = new RevWalk(repo)) {
            for (Ref r : repo.getRefDatabase().getRefsByPrefix(Constants.R_TAGS)) {
                GitModel.GitTag tag = new GitModel.GitTag();
                tag.name = r.getName();
                tag.shortName = Repository.shortenRefName(r.getName());
                RevObject o = walk.parseAny(r.getObjectId());
                if (o instanceof RevTag rt) {
                    GitModel.GitTagAnnotations a = new GitModel.GitTagAnnotations();
                    a.message = rt.getFullMessage();
                    if (rt.getTaggerIdent() != null) {
                        a.authorName = rt.getTaggerIdent().getName();
                        a.timestamp = rt.getTaggerIdent().getWhenAsInstant().toEpochMilli();
                    }
                    tag.annotations = a;
                }
                RevObject peeled = walk.peel(o);
                if (!(peeled instanceof RevCommit)) continue;
                tag.commitId = peeled.getName();
                ret.add(tag);
            }
        }
        return ret;
    }

    public Set<GitModel.GitTag> getLocalTags_NT(String projectKey) throws IOException {
        try (Git git = open(projectKey)) {
            return new LinkedHashSet<>(readTags(git.getRepository()));
        }
    }

    /** Tags the commit (HEAD if blank); with a message the tag is annotated, by the caller. */
    public void addProjectTag_NT(AuthCtx authCtx, String projectKey, String name, String message, String reference) throws IOException, GitAPIException {
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey)) {
            Repository repo = git.getRepository();
            if (repo.findRef(Constants.R_TAGS + name) != null) throw new IllegalArgumentException("Tag '" + name + "' already exists");
            ObjectId target = resolveMandatory(repo, StringUtils.isBlank(reference) ? Constants.HEAD : reference);
            try (RevWalk walk = new RevWalk(repo)) {
                var cmd = git.tag().setName(name).setObjectId(walk.parseCommit(target));
                if (StringUtils.isNotBlank(message)) {
                    cmd.setAnnotated(true).setMessage(message).setTagger(ident(authCtx));
                } else {
                    cmd.setAnnotated(false);
                }
                cmd.call();
            }
        }
    }

    /** Removes the tag; nothing to do if there is none (the packager removes a tag before setting it again). */
    public void removeProjectTag_NT(String projectKey, String name) throws IOException, GitAPIException {
        try (RWTransaction lock = lock(null); Git git = open(projectKey)) {
            if (git.getRepository().findRef(Constants.R_TAGS + name) == null) return;
            git.tagDelete().setTags(Constants.R_TAGS + name).call();
        }
    }

    // ---------------------------------------------------------------- revert, rebuild

    /**
     * Makes the project's files what they were at the commit, in a new commit on top of the
     * current branch. Uncommitted changes are dropped.
     */
    public InfoMessage.InfoMessages revertProjectToRevision(AuthCtx authCtx, String projectKey, String commit) throws IOException, GitAPIException {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey)) {
            Repository repo = git.getRepository();
            ObjectId target = resolveCommit(repo, commit);
            if (target == null) return messages.withFatal(GitCodes.ERR_GIT_REVERT_FAILED, "Unknown commit: " + commit);
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(Constants.HEAD).call();
            git.clean().setCleanDirectories(true).call();
            // Remove the tracked files, then take every file from the target commit.
            try (Stream<Path> files = Files.walk(repo.getWorkTree().toPath())) {
                Path gitDir = repo.getDirectory().toPath();
                files.sorted(Comparator.reverseOrder())
                        .filter(p -> !p.startsWith(gitDir) && !p.equals(repo.getWorkTree().toPath()))
                        .forEach(p -> p.toFile().delete());
            }
            git.checkout().setStartPoint(target.name()).setAllPaths(true).call();
            git.add().addFilepattern(".").setUpdate(true).call();
            git.add().addFilepattern(".").call();
            if (git.status().call().isClean()) {
                messages.addMessage(InfoMessage.of(InfoMessage.Severity.INFO, null, "Nothing to revert", "The project is already at revision " + commit));
                return messages;
            }
            PersonIdent who = ident(authCtx);
            git.commit().setMessage("Revert project to revision " + target.name()).setAuthor(who).setCommitter(who).call();
        }
        return messages;
    }

    /** Undoes the changes of one commit in a new commit; on conflict nothing changes. */
    public InfoMessage.InfoMessages revertSingleCommit(AuthCtx authCtx, String projectKey, String commit) throws IOException, GitAPIException {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey); RevWalk walk = new RevWalk(git.getRepository())) {
            Repository repo = git.getRepository();
            ObjectId target = resolveCommit(repo, commit);
            if (target == null) return messages.withFatal(GitCodes.ERR_GIT_REVERT_FAILED, "Unknown commit: " + commit);
            if (!git.status().call().isClean()) {
                return messages.withFatal(GitCodes.ERR_GIT_REVERT_FAILED, "The project has uncommitted changes; commit or reset them first");
            }
            ObjectId before = repo.resolve(Constants.HEAD);
            RevertCommand cmd = git.revert().include(walk.parseCommit(target)).setOurCommitName("HEAD");
            RevCommit reverted = cmd.call();
            List<String> conflicts = cmd.getUnmergedPaths() == null ? List.of() : cmd.getUnmergedPaths();
            if (reverted == null || cmd.getFailingResult() != null || !conflicts.isEmpty()) {
                git.reset().setMode(ResetCommand.ResetType.HARD).setRef(before.name()).call();
                return messages.withFatal(GitCodes.ERR_GIT_REVERT_FAILED, "Cannot revert commit " + commit
                        + (conflicts.isEmpty() ? "" : ": conflicts in " + conflicts));
            }
            // Record the caller as author of the revert.
            PersonIdent who = ident(authCtx);
            git.commit().setAmend(true).setMessage(reverted.getFullMessage()).setAuthor(who).setCommitter(who).call();
        }
        return messages;
    }

    /**
     * Replaces the project's repository by a new one with a single commit of the current files,
     * keeping the branch name and the remotes. History, other branches and tags are lost, so the
     * caller must confirm. Runs in the caller's write transaction, which serializes it with other writes.
     */
    public void dropAndRebuild(RWTransaction t, String projectKey, boolean iKnowWhatIAmDoing) throws IOException, GitAPIException {
        if (!iKnowWhatIAmDoing) throw new IllegalArgumentException("Dropping the git history cannot be undone: confirm with iKnowWhatIAmDoing=true");
        File dir = projectDir(projectKey);
        String branch;
        List<RemoteConfig> remotes;
        try (Git git = Git.open(dir)) {
            branch = git.getRepository().getBranch();
            remotes = git.remoteList().call();
        }
        try (Stream<Path> files = Files.walk(new File(dir, ".git").toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        try (Git git = Git.init().setDirectory(dir).setInitialBranch(branch).call()) {
            for (RemoteConfig rc : remotes) {
                if (!rc.getURIs().isEmpty()) git.remoteAdd().setName(rc.getName()).setUri(rc.getURIs().get(0)).call();
            }
            git.add().addFilepattern(".").call();
            PersonIdent who = ident(t.getUser());
            git.commit().setMessage("Rebuild the git repository of project " + projectKey).setAuthor(who).setCommitter(who).call();
        }
    }

    static final String VERSION_TAG_PREFIX = "version-";

    /**
     * Tags the project's current state as its next version ({@code version-1}, {@code version-2}...),
     * an annotated tag made by the caller; under the config store's write lock.
     */
    public String addProjectVersionTag_NT(AuthCtx authCtx, String projectKey) throws GitAPIException, IOException {
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey)) {
            int last = 0;
            for (Ref ref : git.tagList().call()) {
                String name = Repository.shortenRefName(ref.getName());
                if (name.startsWith(VERSION_TAG_PREFIX) && name.substring(VERSION_TAG_PREFIX.length()).matches("\\d+")) {
                    last = Math.max(last, Integer.parseInt(name.substring(VERSION_TAG_PREFIX.length())));
                }
            }
            String tag = VERSION_TAG_PREFIX + (last + 1);
            git.tag().setName(tag).setAnnotated(true).setTagger(ident(authCtx))
                    .setMessage("Version " + (last + 1) + " of project " + projectKey).call();
            return tag;
        }
    }

    /**
     * Pushes the project's branches and tags to the remote, given by the name of a remote of the
     * project's repository or by its URL. A ref the remote refuses fails the push.
     */
    public void pushToRemote(AuthCtx authCtx, String projectKey, String remote) throws GitAPIException, IOException {
        List<String> refused = new ArrayList<>();
        try (RWTransaction lock = lock(authCtx); Git git = open(projectKey)) {
            Iterable<PushResult> results;
            try {
                results = git.push().setRemote(remote)
                        .setRefSpecs(new RefSpec("refs/heads/*:refs/heads/*"), new RefSpec("refs/tags/*:refs/tags/*")).call();
            } catch (org.eclipse.jgit.api.errors.InvalidRemoteException e) {
                throw new IllegalArgumentException("Invalid git remote: " + remote, e);
            }
            for (PushResult r : results) {
                for (RemoteRefUpdate u : r.getRemoteUpdates()) {
                    if (u.getStatus() != RemoteRefUpdate.Status.OK && u.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                        refused.add(u.getRemoteName() + ": " + u.getStatus() + (u.getMessage() == null ? "" : " (" + u.getMessage() + ")"));
                    }
                }
            }
        }
        if (!refused.isEmpty()) throw new IllegalStateException("The remote refused: " + String.join(", ", refused));
        logger.info("Pushed project " + projectKey + " to " + remote);
    }
}
