/*
 * Runs JGit commands on the git repository in a dev plugin's folder, and creates that repository
 * first when the folder has none. Every public method goes through withGit, which takes the lock
 * DevPluginsService gives for the plugin, opens the repository and runs one GitWork lambda, so
 * commands that get the same lock run one at a time and each sees the repository as the last one
 * left it. Commands that reach a remote (fetch, pull, push) go through remoteCommand, which turns
 * a git failure into a fatal message in a GitCommandResult and writes progress to the caller's log
 * builder; the other commands throw. trackIfNone is the one shared rule for setting a branch's
 * upstream, and it only does so when the branch has none.
 */
package com.daltetra.dip.plugins.dev;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.RebaseCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.BranchConfig;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.URIish;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

/**
 * Git work on a dev plugin's repository: remotes, fetch, pull with rebase, push, resets and branches.
 * Commands hold the plugin's edit lock.
 */
@Service
public class PluginsGitService {
    static DKULogger logger = DKULogger.getLogger("dku.plugins.git");

    @Autowired private DevPluginsService devPluginsService;

    /**
     * Like a function from Git to T, but it may throw the checked IOException and GitAPIException
     * that JGit calls raise, which the java.util.function types cannot.
     */
    private interface GitWork<T> {
        T run(Git git) throws IOException, GitAPIException;
    }

    private <T> T withGit(String pluginId, GitWork<T> work) throws IOException, GitAPIException {
        File folder = devPluginsService.getDevFolder(pluginId);
        ReentrantLock lock = devPluginsService.lock(pluginId);
        // The lock is taken before .git is checked, so creating the repository and the work that
        // follows happen under one hold; the Git handle is closed by try-with-resources before
        // finally releases the lock, whether the work returns or throws.
        lock.lock();
        try {
            // A folder without a .git entry is first made a repository through initRepository, so
            // the work below always opens an existing one.
            if (!new File(folder, ".git").exists()) devPluginsService.initRepository(folder, null, "Initial commit");
            try (Git git = Git.open(folder)) {
                return work.run(git);
            }
        } finally {
            lock.unlock();
        }
    }

    /** Runs a command that talks to the remote; a git failure is reported in the result rather than thrown. */
    private GitRemoteCommands.GitCommandResult remoteCommand(String pluginId, String what, DKUtils.SmartLogTailBuilder logBuilder, GitWork<Boolean> work) throws IOException {
        GitRemoteCommands.GitCommandResult result = new GitRemoteCommands.GitCommandResult();
        try {
            // A false return from the work, such as an unsuccessful pull, is not an exception but
            // still marks the result fatal; IOException is not caught here and reaches the caller.
            result.commandSucceeded = withGit(pluginId, work);
            if (!result.commandSucceeded) result.messages.withFatal(GitCodes.ERR_GIT_REMOTE_COMMAND_FAILED, what + " failed");
        } catch (GitAPIException e) {
            // Only GitAPIException is reported this way: it goes to the server log with its stack,
            // to the user's log builder and to the result messages, and commandSucceeded is left
            // unset.
            logger.warn(what + " failed", e);
            logBuilder.appendLine(what + " failed: " + e.getMessage());
            result.messages.withFatal(GitCodes.ERR_GIT_REMOTE_COMMAND_FAILED, what + " failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Writes the remote's own messages, if there are any, then one line for each tracking ref the
     * fetch changed, such as "FAST_FORWARD refs/heads/main -> refs/remotes/origin/main".
     */
    private static void logFetch(FetchResult fr, DKUtils.SmartLogTailBuilder logBuilder) {
        if (StringUtils.isNotBlank(fr.getMessages())) logBuilder.appendLine(fr.getMessages().trim());
        fr.getTrackingRefUpdates().forEach(u -> logBuilder.appendLine(u.getResult() + " " + u.getRemoteName() + " -> " + u.getLocalName()));
    }

    public GitRemoteCommands.GitCommandResult fetch_NT(String pluginId, String remoteName, AuthCtx authCtx, DKUtils.SmartLogTailBuilder logBuilder) throws IOException {
        return remoteCommand(pluginId, "Fetch from " + remoteName, logBuilder, git -> {
            // setRemoveDeletedRefs(true) also drops local tracking refs whose branch is gone from
            // the remote, so listAvailableBranches_NT stops offering them.
            logFetch(git.fetch().setRemote(remoteName).setRemoveDeletedRefs(true).call(), logBuilder);
            return true;
        });
    }

    /** Pulls the branch (the upstream of the current one if null) with rebase; a failed rebase is undone. */
    public GitRemoteCommands.GitCommandResult pullRebase_NT(String pluginId, String remoteName, String branchName, AuthCtx authCtx, DKUtils.SmartLogTailBuilder logBuilder) throws IOException {
        return remoteCommand(pluginId, "Pull from " + remoteName, logBuilder, git -> {
            // A blank branchName pulls the remote branch that has the current branch's own name;
            // for example, local "main" pulls the remote's "main".
            String branch = StringUtils.isBlank(branchName) ? git.getRepository().getBranch() : branchName;
            PullResult pr = git.pull().setRemote(remoteName).setRemoteBranchName(branch).setRebase(true).call();
            // Each part of the pull result is logged only when it is present.
            if (pr.getFetchResult() != null) logFetch(pr.getFetchResult(), logBuilder);
            if (pr.getRebaseResult() != null) {
                logBuilder.appendLine("Rebase: " + pr.getRebaseResult().getStatus());
                // An unsuccessful rebase, for example one stopped on a conflict, is aborted. This
                // puts the branch and working tree back as they were before the pull, so the
                // folder is not left in the middle of a rebase.
                if (!pr.getRebaseResult().getStatus().isSuccessful()) git.rebase().setOperation(RebaseCommand.Operation.ABORT).call();
            }
            // The pull's own verdict is returned; false makes remoteCommand add a fatal message.
            return pr.isSuccessful();
        });
    }

    /** Pushes the branch (the current one if null) and makes it track the remote's branch. */
    public GitRemoteCommands.GitCommandResult push_NT(AuthCtx authCtx, String pluginId, String remoteName, String branchName, DKUtils.SmartLogTailBuilder logBuilder) throws IOException {
        return remoteCommand(pluginId, "Push to " + remoteName, logBuilder, git -> {
            Repository repo = git.getRepository();
            String branch = StringUtils.isBlank(branchName) ? repo.getBranch() : branchName;
            boolean ok = true;
            // Pushes only this branch, to the branch of the same name on the remote; for example,
            // branch "dev" gives the refspec refs/heads/dev:refs/heads/dev.
            for (PushResult pr : git.push().setRemote(remoteName).setRefSpecs(new RefSpec(Constants.R_HEADS + branch + ":" + Constants.R_HEADS + branch)).call()) {
                for (RemoteRefUpdate u : pr.getRemoteUpdates()) {
                    logBuilder.appendLine(u.getStatus() + " " + u.getSrcRef() + " -> " + u.getRemoteName());
                    // Any update other than OK or UP_TO_DATE, such as a rejected non-fast-forward,
                    // turns ok false, and every update is still logged; with no updates at all, ok
                    // stays true.
                    ok &= u.getStatus() == RemoteRefUpdate.Status.OK || u.getStatus() == RemoteRefUpdate.Status.UP_TO_DATE;
                }
            }
            // The upstream is recorded only after a push in which every update succeeded.
            if (ok) trackIfNone(repo.getConfig(), remoteName, branch);
            return ok;
        });
    }

    /**
     * Sets branch.<branch>.remote and branch.<branch>.merge = refs/heads/<branch> and saves the
     * config to disk, but only when the branch has no remote yet; an existing upstream, even one
     * on another remote, is left alone. For example, remote "origin" and branch "dev" give
     * remote=origin and merge=refs/heads/dev.
     */
    private static void trackIfNone(StoredConfig config, String remoteName, String branch) throws IOException {
        if (config.getString("branch", branch, "remote") != null) return;
        config.setString("branch", branch, "remote", remoteName);
        config.setString("branch", branch, "merge", Constants.R_HEADS + branch);
        config.save();
    }

    /** Drops every uncommitted change, untracked files included. */
    public void resetToHead_NT(String pluginId) throws IOException, GitAPIException {
        withGit(pluginId, git -> {
            // With HEAD as the ref, the reset puts the index and tracked files back to the last
            // commit; clean then deletes untracked files and, with setCleanDirectories, untracked
            // folders. The set of cleaned paths is returned only because GitWork needs a value,
            // and it is dropped.
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(Constants.HEAD).call();
            return git.clean().setCleanDirectories(true).call();
        });
    }

    /** Hard-resets the current branch to the remote's branch (the upstream of the current one if null), as last fetched. */
    public void resetToUpstream_NT(AuthCtx authCtx, String pluginId, String remoteName, String branchName) throws IOException, GitAPIException {
        withGit(pluginId, git -> {
            Repository repo = git.getRepository();
            // The remote branch is the given name, else the current branch's configured merge ref,
            // else the current branch's own name. For example, branch "feature" whose merge is
            // refs/heads/main, on remote "origin", resets to refs/remotes/origin/main.
            String merge = StringUtils.isBlank(branchName) ? new BranchConfig(repo.getConfig(), repo.getBranch()).getMerge() : Constants.R_HEADS + branchName;
            if (merge == null) merge = Constants.R_HEADS + repo.getBranch();
            String target = Constants.R_REMOTES + remoteName + "/" + Repository.shortenRefName(merge);
            // Only the local tracking ref is checked and nothing is fetched here, so a branch
            // never fetched fails with IllegalArgumentException before the working tree is
            // touched.
            if (repo.findRef(target) == null) throw new IllegalArgumentException("Unknown remote branch " + Repository.shortenRefName(target) + " (fetch first)");
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(target).call();
            return git.clean().setCleanDirectories(true).call();
        });
    }

    /** The remote's URL; null if there is no such remote. */
    public String getRepository_NT(String pluginId, String remoteName) throws IOException, GitAPIException {
        return withGit(pluginId, git -> {
            // Remote names are compared exactly; a remote with several URIs reports its first one,
            // and a remote with none reports null, just as a missing remote does.
            RemoteConfig rc = git.remoteList().call().stream().filter(r -> r.getName().equals(remoteName)).findFirst().orElse(null);
            return rc == null || rc.getURIs().isEmpty() ? null : rc.getURIs().get(0).toString();
        });
    }

    public String addOrSetRepository_NT(String pluginId, String remoteName, String remoteUrl, AuthCtx authCtx) throws IOException, GitAPIException {
        URIish uri;
        try {
            // The URL is parsed before the lock is taken, so a malformed one fails without
            // touching the repository; defaultString keeps a null URL from reaching URIish.
            uri = new URIish(StringUtils.defaultString(remoteUrl));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid remote URL: " + remoteUrl);
        }
        if (StringUtils.isBlank(remoteUrl)) throw new IllegalArgumentException("No remote URL given");
        return withGit(pluginId, git -> {
            // An existing remote keeps its name and only gets the new URL; otherwise a new remote
            // is added. Either way the returned string is a message for the user.
            if (git.remoteList().call().stream().anyMatch(r -> r.getName().equals(remoteName))) {
                git.remoteSetUrl().setRemoteName(remoteName).setRemoteUri(uri).call();
                return "Remote " + remoteName + " now points to " + remoteUrl;
            }
            git.remoteAdd().setName(remoteName).setUri(uri).call();
            return "Added remote " + remoteName + " pointing to " + remoteUrl;
        });
    }

    /** Makes each local branch without upstream track the same-named branch of the remote. */
    public void setUpstreamForLocalBranches_NT(AuthCtx authCtx, String remoteName, String pluginId) throws IOException, GitAPIException {
        withGit(pluginId, git -> {
            // branchList with no list mode gives local branches only, and trackIfNone saves the
            // config once for each branch it changes.
            for (Ref r : git.branchList().call()) trackIfNone(git.getRepository().getConfig(), remoteName, Repository.shortenRefName(r.getName()));
            return null;
        });
    }

    public String removeRemoteRepository_NT(String pluginId, String remoteName, AuthCtx authCtx) throws IOException, GitAPIException {
        return withGit(pluginId, git -> {
            // An unknown remote name fails here, before anything is removed.
            if (git.remoteList().call().stream().noneMatch(r -> r.getName().equals(remoteName))) throw new IllegalArgumentException("No remote named '" + remoteName + "'");
            git.remoteRemove().setRemoteName(remoteName).call();
            StoredConfig config = git.getRepository().getConfig();
            // Branches that tracked the removed remote lose both their remote and merge entries,
            // so no branch is left pointing at a remote that no longer exists; the config is saved
            // once, after the loop.
            for (String branch : config.getSubsections("branch")) {
                if (remoteName.equals(config.getString("branch", branch, "remote"))) {
                    config.unset("branch", branch, "remote");
                    config.unset("branch", branch, "merge");
                }
            }
            config.save();
            return "Removed remote " + remoteName;
        });
    }

    /** The local branches and the remotes' branches (without the remote's name). */
    public Set<String> listAvailableBranches_NT(String pluginId) throws IOException, GitAPIException {
        return withGit(pluginId, git -> {
            Set<String> ret = new TreeSet<>();
            for (Ref r : git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call()) {
                String name = r.getName();
                // Remote refs lose both refs/remotes/ and the remote's name, so
                // refs/remotes/origin/feature/x gives "feature/x". A local branch and a remote
                // branch of the same name therefore give one entry, and the TreeSet keeps the
                // names sorted.
                ret.add(name.startsWith(Constants.R_REMOTES) ? StringUtils.substringAfter(name.substring(Constants.R_REMOTES.length()), "/") : Repository.shortenRefName(name));
            }
            // refs/remotes/origin/HEAD turns into "HEAD", which is not a branch to offer.
            ret.remove("HEAD");
            return ret;
        });
    }

    public String getCurrentBranch_NT(String pluginId) throws IOException, GitAPIException {
        // getBranch gives the short branch name, or the commit id when HEAD is detached.
        return withGit(pluginId, git -> git.getRepository().getBranch());
    }

    /** Creates the branch at the commit (HEAD if null) and switches to it. */
    public String createBranch_NT(AuthCtx authCtx, String pluginId, String branchName, String commit) throws IOException, GitAPIException {
        // This check runs before the lock, so a blank name fails without opening the repository.
        if (StringUtils.isBlank(branchName)) throw new IllegalArgumentException("No branch name given");
        return withGit(pluginId, git -> {
            // A blank commit starts the branch from HEAD, and the checkout creates the branch and
            // switches to it in one step.
            git.checkout().setCreateBranch(true).setName(branchName).setStartPoint(StringUtils.defaultIfBlank(commit, Constants.HEAD)).call();
            return "Created branch " + branchName + " and switched to it";
        });
    }

    /** Switches to the branch; a branch only a remote has is made locally, tracking it. */
    public String checkoutBranch_NT(AuthCtx authCtx, String pluginId, String branchName) throws IOException, GitAPIException {
        return withGit(pluginId, git -> {
            // A local branch is chosen over remote branches of the same name.
            if (git.getRepository().findRef(Constants.R_HEADS + branchName) != null) {
                git.checkout().setName(branchName).call();
            } else {
                Ref remote = git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE).call().stream()
                        .filter(r -> StringUtils.substringAfter(r.getName().substring(Constants.R_REMOTES.length()), "/").equals(branchName))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException("No branch named '" + branchName + "'"));
                git.checkout().setCreateBranch(true).setName(branchName).setStartPoint(remote.getName()).call();
                // The remote's name is the part before the first slash, for example "origin", so
                // the new branch tracks that remote's branch of the same name.
                trackIfNone(git.getRepository().getConfig(), StringUtils.substringBefore(remote.getName().substring(Constants.R_REMOTES.length()), "/"), branchName);
            }
            return "Switched to branch " + branchName;
        });
    }
}
