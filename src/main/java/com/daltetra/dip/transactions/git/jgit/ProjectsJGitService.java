package com.daltetra.dip.transactions.git.jgit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;

/**
 * Git work on the repositories of projects ({@code config/projects/<KEY>}, one repository each).
 */
@Service
public class ProjectsJGitService {
    private static final DKULogger logger = DKULogger.getLogger("dku.git.projects");
    static final String VERSION_TAG_PREFIX = "version-";

    @Autowired private TransactionService transactionService;

    private static File projectRepositoryDir(String projectKey) {
        File dir = ApplicationConfigurator.getFile("config", "projects", projectKey);
        if (!new File(dir, ".git").exists()) throw new NotFoundException("Project does not exist: " + projectKey);
        return dir;
    }

    private static PersonIdent ident(AuthCtx authCtx) {
        String who = authCtx == null ? "dip" : authCtx.getIdentifier();
        return new PersonIdent(who, who + "@localhost");
    }

    /**
     * Tags the project's current state as its next version ({@code version-1}, {@code version-2}...),
     * an annotated tag made by the caller; under the config store's write lock.
     */
    public String addProjectVersionTag_NT(AuthCtx authCtx, String projectKey) throws GitAPIException, java.io.IOException {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx); Git git = Git.open(projectRepositoryDir(projectKey))) {
            int last = 0;
            for (Ref ref : git.tagList().call()) {
                String name = org.eclipse.jgit.lib.Repository.shortenRefName(ref.getName());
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
    public void pushToRemote(AuthCtx authCtx, String projectKey, String remote) throws GitAPIException, java.io.IOException {
        List<String> refused = new ArrayList<>();
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx); Git git = Git.open(projectRepositoryDir(projectKey))) {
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
