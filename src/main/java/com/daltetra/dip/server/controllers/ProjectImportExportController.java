/*
 * Moves projects through zip archives and git repositories kept under the data directory. An
 * export is written to a temporary zip, streamed, then deleted; an uploaded archive is unpacked
 * into a temporary folder named by its id, which processImport consumes and removes. Duplication
 * takes one of two routes: export, unpack and import followed by a rename in a write transaction,
 * or a direct copy of the project's config folder as a git clone or a fresh repository, registered
 * as a new project. Temporary ids are checked against a narrow pattern before they name any file,
 * and temporary files are removed in finally blocks or on failure.
 */
package com.daltetra.dip.server.controllers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jakarta.servlet.http.HttpServletResponse;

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
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.projects.importexport.ProjectExporter;
import com.daltetra.dip.projects.importexport.ProjectImporter;
import com.daltetra.dip.projects.importexport.model.ProjectDuplicateOptions;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * Project export, import and duplication. Exports are built as {@code tmp/project-exports/<KEY>-<id>.zip}
 * and imports unpacked in {@code tmp/project-imports/<id>/}, under the data directory.
 */
@Controller
public class ProjectImportExportController extends DIPInternalControllerBase {
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    /**
     * Used only to create the branch during a branch duplication.
     */
    @Autowired private ProjectsJGitService projectsGitService;

    /**
     * Written to only by the branch duplication, at its start and on failure.
     */
    static DKULogger logger = DKULogger.getLogger("dku.projects.importexport");

    /**
     * What a duplication reports: success stays false until a route sets it; importResult is
     * filled only by the export route, and messages only when the branch route fails.
     */
    public static class ProjectDuplicateResult {
        public boolean success;
        public String sourceProjectKey;
        public String targetProjectKey;
        public ProjectImporter.ProjectImportResult importResult;
        public List<InfoMessage> messages = new ArrayList<>();
    }

    /**
     * Ids become parts of file names, so only letters, digits, underscore and hyphen pass; an id
     * cannot hold a dot or a path separator. Null and empty ids fail too, since the pattern needs
     * at least one character.
     */
    private static void checkTmpId(String id) {
        if (id == null || !id.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Invalid id: " + id);
    }

    /**
     * Example: project KEY and id abc give tmp/project-exports/KEY-abc.zip under the data
     * directory.
     */
    public static File exportFile(String projectKey, String exportId) {
        checkTmpId(exportId);
        return ApplicationConfigurator.getFile("tmp", "project-exports", projectKey + "-" + exportId + ".zip");
    }

    /**
     * The folder is only named here, not created; unzipTo creates it.
     */
    static File importDir(String importId) {
        checkTmpId(importId);
        return ApplicationConfigurator.getFile("tmp", "project-imports", importId);
    }

    /** Streams the export as {@code <KEY>.zip}, then deletes it. */
    public static void sendExportDataAndDelete(HttpServletResponse resp, String projectKey, String exportId) throws IOException {
        File f = exportFile(projectKey, exportId);
        try {
            resp.setContentType("application/zip");
            // The download is named after the project key, not the export id.
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + projectKey + ".zip\"");
            // The length is read before copying; for a missing file it is 0, and the copy below
            // then throws.
            resp.setContentLengthLong(f.length());
            Files.copy(f.toPath(), resp.getOutputStream());
            resp.flushBuffer();
        } finally {
            // Runs even when writing the response fails, so an export can be downloaded once only.
            Files.deleteIfExists(f.toPath());
        }
    }

    /** Unpacks the uploaded archive for a later import; entries that would land outside are refused. */
    public static void unzipImportUploadStream(String importId, InputStream in) throws IOException {
        unzipTo(importDir(importId), in);
    }

    /** Unpacks the zip into the folder; entries that would land outside are refused. */
    public static void unzipTo(File dir, InputStream in) throws IOException {
        // The root is made absolute and normalized so the startsWith test compares like with like;
        // for example a root written as /d/./x would never prefix the normalized target /d/x/f.
        Path root = dir.toPath().toAbsolutePath().normalize();
        Files.createDirectories(root);
        boolean any = false;
        // A stream that is not a zip yields no entries from ZipInputStream rather than an error;
        // the check after the loop catches that case.
        try (ZipInputStream zis = new ZipInputStream(in)) {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                // Example: root /d/tmp/project-imports/x and entry ../../etc/p normalize to
                // /d/tmp/etc/p, outside the root, so the whole upload is refused and the folder
                // deleted by the catch below.
                Path target = root.resolve(e.getName()).normalize();
                if (!target.startsWith(root)) throw new IllegalArgumentException("Invalid archive entry: " + e.getName());
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Parent folders are created because an archive may list files without their
                    // folder entries.
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry's bytes, since ZipInputStream reports end of
                    // stream at the end of each entry; a repeated name overwrites the earlier
                    // file.
                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                    any = true;
                }
            }
        } catch (java.util.zip.ZipException e) {
            FileUtils.deleteQuietly(dir);
            throw new IllegalArgumentException("Invalid archive: " + e.getMessage(), e);
        } catch (IOException | RuntimeException e) {
            FileUtils.deleteQuietly(dir);
            throw e;
        }
        // Also fails for an archive holding only folders, since only a written file sets the flag.
        if (!any) {
            FileUtils.deleteQuietly(dir);
            throw new IllegalArgumentException("The uploaded file is not a zip archive, or an empty one");
        }
    }

    /** Imports an unpacked upload, then removes it. */
    public ProjectImporter.ProjectImportResult processImport(AuthCtx authCtx, String importId, ProjectImporter.ProjectImportSettings settings) throws Exception {
        File dir = importDir(importId);
        // An id never uploaded, or already imported (the folder goes away after each import),
        // gives a NotFoundException.
        if (!dir.isDirectory()) throw new NotFoundException("No uploaded archive by id " + importId);
        try {
            return new ProjectImporter(authCtx, dir, settings).run();
        } finally {
            // Removed on success and failure alike, so one upload can be imported once.
            FileUtils.deleteQuietly(dir);
        }
    }

    /** Exporting a project's git history takes the project's ADMIN right. */
    public void checkExportGitOption(AuthCtx authCtx, String projectKey) throws DKUSecurityException {
        // Throws when the caller lacks ADMIN on the project, unlike the method below, which turns
        // the option off instead.
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
    }

    /** Leaves the git history out of the duplicate when the caller may not export it. */
    public void checkAndSetExportGitOption(AuthCtx authCtx, String projectKey, ProjectDuplicateOptions options) {
        // The option is switched off without an error, so the duplication goes on without the
        // history.
        if (options.exportGitRepository && !permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN)) {
            options.exportGitRepository = false;
        }
    }

    /**
     * Checks run in order and stop at the first failure; the key is tested for blank before its
     * format. Whether the target key is already in use is not checked here.
     */
    public void duplicationOptionsChecks(ProjectDuplicateOptions options) {
        if (StringUtils.isBlank(options.targetProjectKey)) throw new IllegalArgumentException("Required field 'targetProjectKey' is missing");
        if (!ProjectsService.isValidProjectKey(options.targetProjectKey)) throw new IllegalArgumentException("Field 'targetProjectKey' contains invalid character");
        if (StringUtils.isBlank(options.targetProjectName)) throw new IllegalArgumentException("Required field 'targetProjectName' is missing");
        if (options.duplicationMode == null) throw new IllegalArgumentException("Required field 'duplicationMode' is missing");
    }

    /**
     * Duplicates the project. A copy made to hold a new branch ({@code options.createBranch}) is a
     * clone of the project's repository, so that the two share their history; any other copy goes
     * through an export and an import.
     */
    public ProjectDuplicateResult processDuplicate(String projectKey, AuthCtx authCtx, String duplicationId, ProjectDuplicateOptions options) throws Exception {
        // createBranch alone picks the route; within the branch route, exportGitRepository then
        // chooses between a clone and a fresh repository.
        return options.createBranch ? duplicateAsBranch(projectKey, authCtx, duplicationId, options)
                : duplicateThroughExport(projectKey, authCtx, duplicationId, options);
    }

    /**
     * Duplicates through an export and an import: MINIMAL copies the configuration, SHARING also keeps
     * the sharing rules, FULL also copies the data.
     */
    private ProjectDuplicateResult duplicateThroughExport(String projectKey, AuthCtx authCtx, String duplicationId, ProjectDuplicateOptions options) throws Exception {
        // Only FULL copies uploads, managed file systems, managed folders and knowledge banks;
        // SHARING and MINIMAL differ only in the step after the import.
        boolean full = options.duplicationMode == ProjectDuplicateOptions.DuplicationMode.FULL;
        ProjectExportOptions eo = new ProjectExportOptions();
        eo.exportUploads = full;
        eo.exportManagedFS = full;
        eo.exportManagedFolders = full;
        eo.exportKnowledgeBanks = full;
        // Models and git history follow the caller's own options whatever the mode;
        // checkAndSetExportGitOption may already have cleared the git option.
        eo.exportSavedModels = options.exportSavedModels;
        eo.exportAnalysisModels = options.exportAnalysisModels;
        eo.exportGitRepository = options.exportGitRepository;
        // The duplication id names both the temporary zip and the unpack folder, so a bad id fails
        // here in checkTmpId before anything is written.
        File zip = exportFile(projectKey, duplicationId);
        // The exporter is given a file path, so its folder is created first.
        Files.createDirectories(zip.getParentFile().toPath());
        ProjectDuplicateResult ret = new ProjectDuplicateResult();
        try {
            new ProjectExporter(authCtx, eo, projectKey, zip).export(true);
            // The zip is unpacked under the same id, so the import reads it as it would an upload.
            try (InputStream in = Files.newInputStream(zip.toPath())) {
                unzipImportUploadStream(duplicationId, in);
            }
        } finally {
            // The zip is deleted whether or not unpacking worked; if the export itself fails, no
            // import folder exists yet.
            Files.deleteIfExists(zip.toPath());
        }
        ProjectImporter.ProjectImportSettings pis = new ProjectImporter.ProjectImportSettings();
        pis.targetProjectKey = options.targetProjectKey;
        pis.targetProjectFolderId = options.targetProjectFolderId;
        // processImport deletes the unpacked folder when it is done.
        ret.importResult = processImport(authCtx, duplicationId, pis);
        // The rename runs in a separate write transaction; a failure here propagates, and nothing
        // in this method removes the project already imported.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SerializedProject p = projectsService.getMandatoryUnsafe(options.targetProjectKey);
            p.name = options.targetProjectName;
            // MINIMAL drops everything the source shared with other projects by replacing the list
            // with an empty one; SHARING and FULL keep it.
            if (options.duplicationMode == ProjectDuplicateOptions.DuplicationMode.MINIMAL) p.exposedObjects = new SerializedProject.ProjectExposedObjects();
            projectsService.save(p, TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY);
            t.commit("Duplicated project " + projectKey + " as " + options.targetProjectKey);
        }
        // These fields are set only after every step succeeded; any exception reaches the caller
        // as an exception, whereas the branch route reports failures in its result.
        ret.success = true;
        ret.sourceProjectKey = projectKey;
        ret.targetProjectKey = options.targetProjectKey;
        return ret;
    }

    /**
     * Copies the project's config under options.targetProjectKey, in a folder that is a repository
     * of its own: with options.exportGitRepository a clone keeping the history, branches and tags,
     * else a new repository. The copy is owned by the caller (when the caller is a user), then
     * optionally switched to a new branch. The caller's rights are checked beforehand by the caller.
     */
    private ProjectDuplicateResult duplicateAsBranch(String projectKey, AuthCtx authCtx, String duplicationId, ProjectDuplicateOptions options) {
        ProjectDuplicateResult result = new ProjectDuplicateResult();
        // Set before anything can fail, so a failed result still names the target.
        result.targetProjectKey = options.targetProjectKey;
        File source = ApplicationConfigurator.getFile("config", "projects", projectKey);
        // defaultString keeps a null key from breaking the path building; the key itself is
        // validated inside the transaction.
        File target = ApplicationConfigurator.getFile("config", "projects", StringUtils.defaultString(options.targetProjectKey));
        // Set only after the key checks pass, so a failure caused by an existing target never
        // deletes that target's folder.
        boolean created = false;
        logger.info("Duplication " + duplicationId + ": " + projectKey + " -> " + options.targetProjectKey);
        // One write transaction covers every step and is committed only at the end; an exception
        // skips the commit and is caught below.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Loaded first, so a missing source fails before any file is touched; this same object
            // is later re-keyed and created as the new project.
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            if (!ProjectsService.isValidProjectKey(options.targetProjectKey)) {
                throw new IllegalArgumentException("Invalid project key '" + options.targetProjectKey + "': use letters, digits and underscores");
            }
            // Both the project registry and the folder are checked, so a leftover folder with no
            // project also blocks the key.
            if (projectsService.getOrNullUnsafe(options.targetProjectKey) != null || target.exists()) {
                throw new IllegalArgumentException("Project " + options.targetProjectKey + " already exists");
            }
            created = true;
            if (options.exportGitRepository) {
                // The source folder is cloned through its file URI, bringing its history; the
                // clone has the source as its origin remote.
                try (Git git = Git.cloneRepository().setURI(source.toURI().toString()).setDirectory(target).call()) {
                    // Keep every branch of the source as a local branch, then forget the source as a remote.
                    String prefix = Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/";
                    for (Ref r : git.getRepository().getRefDatabase().getRefsByPrefix(prefix)) {
                        // Example: refs/remotes/origin/dev gives dev.
                        String name = r.getName().substring(prefix.length());
                        // origin/HEAD is skipped, and so is a branch that already exists locally,
                        // such as the one the clone checked out.
                        if (!name.equals(Constants.HEAD) && git.getRepository().findRef(Constants.R_HEADS + name) == null) {
                            git.branchCreate().setName(name).setStartPoint(r.getName()).call();
                        }
                        // Every remote-tracking ref is removed, including those skipped above, so
                        // no origin refs remain once the remote is dropped.
                        RefUpdate ru = git.getRepository().updateRef(r.getName());
                        ru.setForceUpdate(true);
                        ru.delete();
                    }
                    // Dropping origin leaves the copy with no link back to the source repository.
                    git.remoteRemove().setRemoteName(Constants.DEFAULT_REMOTE_NAME).call();
                    // Removes the checked-out branch's upstream settings, which pointed at the
                    // removed remote.
                    git.getRepository().getConfig().unsetSection("branch", git.getRepository().getBranch());
                    git.getRepository().getConfig().save();
                }
            } else {
                // Without history, the folder is copied without any .git folder at any depth, then
                // committed as a single commit in a new repository on master.
                FileUtils.copyDirectory(source, target, f -> !f.getName().equals(".git"));
                try (Git git = Git.init().setDirectory(target).setInitialBranch("master").call()) {
                    git.add().addFilepattern(".").call();
                    // The commit is authored and committed as the caller, through the identity
                    // helper of the git service.
                    PersonIdent ident = ProjectsJGitService.ident(authCtx);
                    git.commit().setMessage("Copy of project " + projectKey).setAuthor(ident).setCommitter(ident).call();
                }
            }
            // Uploads are copied only when asked for and when the source has an upload folder; a
            // missing folder is not an error.
            if (options.exportUploads) {
                File uploads = ApplicationConfigurator.getFile("uploads", projectKey);
                if (uploads.isDirectory()) FileUtils.copyDirectory(uploads, ApplicationConfigurator.getFile("uploads", options.targetProjectKey));
            }
            if (options.createBranch) {
                // Runs after the target repository exists, still inside the transaction; its
                // failure is handled like any other.
                projectsGitService.createBranch_NT(authCtx, projectKey, options.targetProjectKey, options.targetBranchName, null);
            }
            // The loaded source object is reused: it is re-keyed, renamed, possibly given a new
            // owner, then created as the new project.
            project.projectKey = options.targetProjectKey;
            // A blank name falls back to the key, e.g. key COPY_1 with no name gives the name
            // COPY_1.
            project.name = StringUtils.defaultIfBlank(options.targetProjectName, options.targetProjectKey);
            // With no associated user, for example when authCtx is null, the source's owner is
            // kept.
            if (authCtx != null && authCtx.getAssociatedDSSUser() != null) project.owner = authCtx.getAssociatedDSSUser();
            projectsService.create(project, TaggableObjectChangedEvent.ProjectEditSubtype.UNKNOWN, options.targetProjectFolderId);
            t.commit("Duplicate project " + projectKey + " as " + options.targetProjectKey);
            result.success = true;
            result.sourceProjectKey = projectKey;
        } catch (Exception e) {
            logger.warn("Duplication " + duplicationId + " of " + projectKey + " failed", e);
            // Files are removed only when this call got past the existence check, so an existing
            // project's files are never touched.
            if (created) {
                FileUtils.deleteQuietly(target);
                FileUtils.deleteQuietly(ApplicationConfigurator.getFile("uploads", StringUtils.defaultString(options.targetProjectKey)));
            }
            result.success = false;
            result.messages.add(InfoMessage.fatal("Duplication failed", e.getMessage()));
        }
        return result;
    }
}
