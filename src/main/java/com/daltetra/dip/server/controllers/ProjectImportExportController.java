package com.daltetra.dip.server.controllers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.projects.importexport.model.ProjectDuplicateOptions;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;

/**
 * Export, import and duplication of projects.
 */
@Controller
public class ProjectImportExportController extends DIPInternalControllerBase {
    static DKULogger logger = DKULogger.getLogger("dku.projects.importexport");

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private ProjectsJGitService projectsGitService;

    public static class ProjectDuplicateResult {
        public boolean success;
        public String targetProjectKey;
        public List<InfoMessage> messages = new ArrayList<>();
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : files.toList()) {
                Path rel = from.relativize(f);
                if (rel.getNameCount() > 0 && rel.getName(0).toString().equals(".git")) continue;
                Path target = to.resolve(rel.toString());
                if (Files.isDirectory(f)) Files.createDirectories(target);
                else Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void deleteRecursively(File dir) {
        if (!dir.exists()) return;
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            logger.warn("Cannot remove " + dir, e);
        }
    }

    /**
     * Copies the project's config under options.targetProjectKey, in a folder that is a repository
     * of its own: with options.exportGitRepository a clone keeping the history, branches and tags,
     * else a new repository. The copy is owned by the caller (when the caller is a user), then
     * optionally switched to a new branch. The caller's rights are checked beforehand by the caller.
     */
    public ProjectDuplicateResult processDuplicate(String projectKey, AuthCtx authCtx, String duplicationId, ProjectDuplicateOptions options) {
        ProjectDuplicateResult result = new ProjectDuplicateResult();
        result.targetProjectKey = options.targetProjectKey;
        File source = ApplicationConfigurator.getFile("config", "projects", projectKey);
        File target = ApplicationConfigurator.getFile("config", "projects", StringUtils.defaultString(options.targetProjectKey));
        boolean created = false;
        logger.info("Duplication " + duplicationId + ": " + projectKey + " -> " + options.targetProjectKey);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            if (!ProjectsService.isValidProjectKey(options.targetProjectKey)) {
                throw new IllegalArgumentException("Invalid project key '" + options.targetProjectKey + "': use letters, digits and underscores");
            }
            if (projectsService.getOrNullUnsafe(options.targetProjectKey) != null || target.exists()) {
                throw new IllegalArgumentException("Project " + options.targetProjectKey + " already exists");
            }
            created = true;
            if (options.exportGitRepository) {
                try (Git git = Git.cloneRepository().setURI(source.toURI().toString()).setDirectory(target).call()) {
                    // Keep every branch of the source as a local branch, then forget the source as a remote.
                    String prefix = Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/";
                    for (Ref r : git.getRepository().getRefDatabase().getRefsByPrefix(prefix)) {
                        String name = r.getName().substring(prefix.length());
                        if (!name.equals(Constants.HEAD) && git.getRepository().findRef(Constants.R_HEADS + name) == null) {
                            git.branchCreate().setName(name).setStartPoint(r.getName()).call();
                        }
                        RefUpdate ru = git.getRepository().updateRef(r.getName());
                        ru.setForceUpdate(true);
                        ru.delete();
                    }
                    git.remoteRemove().setRemoteName(Constants.DEFAULT_REMOTE_NAME).call();
                    git.getRepository().getConfig().unsetSection("branch", git.getRepository().getBranch());
                    git.getRepository().getConfig().save();
                }
            } else {
                copyTree(source.toPath(), target.toPath());
                try (Git git = Git.init().setDirectory(target).setInitialBranch("master").call()) {
                    git.add().addFilepattern(".").call();
                    String who = authCtx == null ? "dip" : authCtx.getAssociatedDSSUserOrIdentifier();
                    PersonIdent ident = new PersonIdent(who, who + "@localhost");
                    git.commit().setMessage("Copy of project " + projectKey).setAuthor(ident).setCommitter(ident).call();
                }
            }
            if (options.exportUploads) {
                File uploads = ApplicationConfigurator.getFile("uploads", projectKey);
                if (uploads.isDirectory()) copyTree(uploads.toPath(), ApplicationConfigurator.getFile("uploads", options.targetProjectKey).toPath());
            }
            if (options.createBranch) {
                projectsGitService.createBranch_NT(authCtx, projectKey, options.targetProjectKey, options.targetBranchName, null);
            }
            project.projectKey = options.targetProjectKey;
            project.name = StringUtils.defaultIfBlank(options.targetProjectName, options.targetProjectKey);
            if (authCtx != null && authCtx.getAssociatedDSSUser() != null) project.owner = authCtx.getAssociatedDSSUser();
            projectsService.create(project, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN, options.targetProjectFolderId);
            t.commit("Duplicate project " + projectKey + " as " + options.targetProjectKey);
            result.success = true;
        } catch (Exception e) {
            logger.warn("Duplication " + duplicationId + " of " + projectKey + " failed", e);
            if (created) {
                deleteRecursively(target);
                deleteRecursively(ApplicationConfigurator.getFile("uploads", StringUtils.defaultString(options.targetProjectKey)));
            }
            result.success = false;
            result.messages.add(InfoMessage.fatal("Duplication failed", e.getMessage()));
        }
        return result;
    }
}
