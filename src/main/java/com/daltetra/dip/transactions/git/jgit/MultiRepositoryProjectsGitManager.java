/*
 * Lists and repairs the git repositories under a root folder: the root itself, plus each direct
 * subfolder of projects that holds a .git entry. listRepositories always returns the root first,
 * then the project repositories in the order the file system lists them. invalidateSubGits gives
 * every project folder that has no .git a new repository with one commit. Calling it before
 * listRepositories therefore makes every project folder appear in the list.
 */
package com.daltetra.dip.transactions.git.jgit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.PersonIdent;

import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.utils.DKULogger;

/**
 * The config store's repositories: the config folder's, and one per project folder
 * ({@code projects/<KEY>}), which the config folder's ignores. Commits find a project's repository
 * by its {@code .git}, so nothing about the sub-repositories is kept in memory.
 */
public class MultiRepositoryProjectsGitManager implements IGitManager {
    private static final DKULogger logger = DKULogger.getLogger("dku.git");

    private final File root;

    public MultiRepositoryProjectsGitManager(File root) {
        this.root = root;
    }

    @Override
    public List<File> listRepositories() {
        List<File> ret = new ArrayList<>();
        ret.add(root);
        // listFiles returns null when projects is missing or is not a folder, and the list then
        // holds only the root.
        File[] projects = new File(root, "projects").listFiles(File::isDirectory);
        if (projects != null) {
            for (File p : projects) if (new File(p, ".git").exists()) ret.add(p);
        }
        return ret;
    }

    /**
     * Makes each project folder a repository again: one that lost its own (a mass import without
     * it, say) gets a new repository with its files in one commit.
     */
    public void invalidateSubGits() throws GitAPIException {
        File[] projects = new File(root, "projects").listFiles(File::isDirectory);
        if (projects == null) return;
        for (File p : projects) {
            if (new File(p, ".git").exists()) continue;
            logger.info("Recreating the git repository of project folder " + p.getName());
            // The new repository starts on master, and adding "." stages every file that is not
            // ignored, so the single commit records the folder as it is.
            try (Git git = Git.init().setDirectory(p).setInitialBranch("master").call()) {
                git.add().addFilepattern(".").call();
                // A fixed identity is used because no calling user is known here.
                PersonIdent dip = new PersonIdent("dip", "dip@localhost");
                git.commit().setMessage("Recreate the git repository of project " + p.getName()).setAuthor(dip).setCommitter(dip).call();
            }
        }
    }
}
