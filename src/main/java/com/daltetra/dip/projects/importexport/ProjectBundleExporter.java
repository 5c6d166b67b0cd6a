/*
 * Writes a bundle archive from a manifest and a project's git repository. The manifest goes first,
 * as pretty JSON, followed by every file in the tree of the commit HEAD resolves to, each stored
 * under project_config/ with its path in the repository. Because only blobs of that commit are
 * read, changes not yet committed in the working folder never reach the bundle. The report records
 * the commit id, the number of files and the final archive size.
 */
package com.daltetra.dip.projects.importexport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

/**
 * Writes a project bundle: the manifest, and the project's config folder as last committed in the
 * project's git repository.
 */
public class ProjectBundleExporter {
    private static final DKULogger logger = DKULogger.getLogger("dku.bundles.export");

    public static class BundleExportReport {
        public String projectKey;
        public String bundleId;
        /** The commit of the project's repository that the bundle holds. */
        public String projectCommit;
        public int exportedFiles;
        public long archiveSize;
    }

    private final ExportedProject manifest;
    private final File projectRepository;

    public ProjectBundleExporter(ExportedProject manifest, File projectRepository) {
        this.manifest = manifest;
        this.projectRepository = projectRepository;
    }

    public BundleExportReport export(File archive) throws IOException {
        BundleExportReport report = new BundleExportReport();
        report.projectKey = manifest.projectKey;
        report.bundleId = manifest.bundleId;
        try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Exporting project files");
             Git git = Git.open(projectRepository);
             ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive))) {
            // The manifest entry is written before the repository is checked, so a failure below
            // leaves a partial archive for the caller to discard.
            zos.putNextEntry(new ZipEntry(CommonBundleUtils.MANIFEST_FILE));
            zos.write(JSON.pretty(manifest).getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
            Repository repo = git.getRepository();
            ObjectId head = repo.resolve("HEAD");
            // A repository with no commit yet has no HEAD to resolve and fails here with an
            // IllegalStateException.
            if (head == null) throw new IllegalStateException("Project " + manifest.projectKey + " has no committed configuration");
            report.projectCommit = head.getName();
            try (RevWalk rw = new RevWalk(repo); TreeWalk tw = new TreeWalk(repo)) {
                RevCommit commit = rw.parseCommit(head);
                tw.addTree(commit.getTree());
                // A recursive walk yields only files, never folders, so the archive holds no
                // directory entries.
                tw.setRecursive(true);
                while (tw.next()) {
                    zos.putNextEntry(new ZipEntry(CommonBundleUtils.CONFIG_PREFIX + tw.getPathString()));
                    // Index 0 is the only tree added to the walk, and the content of its blob is
                    // streamed into the current zip entry.
                    repo.open(tw.getObjectId(0)).copyTo(zos);
                    zos.closeEntry();
                    report.exportedFiles++;
                }
            }
        }
        // The size is read after the try has closed the zip stream, once the central directory is
        // written and the length is final.
        report.archiveSize = archive.length();
        logger.info("Exported bundle " + manifest.bundleId + " of project " + manifest.projectKey + ": " + report.exportedFiles + " files");
        return report;
    }
}
