/*
 * Holds what the two sides of bundles share: the side that makes archives and the side that
 * imports them. It fixes the archive layout, validates bundle ids and manifests, extracts an
 * archive into a folder, and lists or deletes folders. It also defines the summary types the
 * services serialize as state files and API answers. The two active-bundle lookups open or reuse a
 * read transaction and ask AutomationBundlesService for the project's active bundle state.
 */
package com.daltetra.dip.projects.importexport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonParseException;

/**
 * What design bundles (made here) and automation bundles (imported here) share: the archive layout,
 * its reading, and the summaries the API shows.
 * An archive holds {@code export-manifest.json} and, under {@code project_config/}, the files of the
 * project's config folder.
 */
public class CommonBundleUtils {
    public static final String MANIFEST_FILE = "export-manifest.json";
    public static final String CONFIG_PREFIX = "project_config/";

    /**
     * DesignBundlesService writes BUILDING when an export starts, then BUILT or FAILED when its
     * background task ends.
     */
    public enum BundleState { BUILDING, BUILT, FAILED }

    public static class BundleInfoBase {
        public String bundleId;
        public ExportedProject exportManifest;
    }

    /** A bundle made on this node, under {@code prepared_bundles/<KEY>/<bundleId>/}. */
    public static class ExportedBundleSummary extends BundleInfoBase {
        public BundleState state;
        /**
         * Holds the message of the failed export, or the text "null" when the exception carried no
         * message.
         */
        public String error;
        public PublishedBundleState publishedBundleState;
    }

    /** Where a bundle made here was published. */
    public static class PublishedBundleState {
        public String publishedProjectKey;
        public long publishedOn;
        public String publishedBy;
    }

    public static class BundleDetails extends ExportedBundleSummary {
        public long archiveSize;
        /** The project files in the bundle, relative to the project's config folder. */
        public List<String> configFiles = new ArrayList<>();
    }

    /** A bundle imported into a project of this node, under {@code imported_bundles/<KEY>/<bundleId>/}. */
    public static class ImportedBundleSummary extends BundleInfoBase {
        public long importedOn;
        public String importedBy;
        public boolean preloaded;
        public long preloadedOn;
        /** Whether it is the project's active bundle (computed when listed). */
        public boolean active;
    }

    /** Letters, digits, dots, dashes and underscores; not only dots. */
    /** Whether a bundle was activated in the project. */
    public static boolean hasActiveBundle(String projectKey) {
        // Reuses the caller's transaction when there is one, and otherwise opens a read
        // transaction that is closed on return.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
            return SpringUtils.getBean(AutomationBundlesService.class).getActiveBundleStateOrNull(projectKey) != null;
        }
    }

    /** The id of the bundle active in the project; fails when none was activated. */
    public static String getActiveBundleId(String projectKey) {
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
            SerializedProject.ActiveBundleState state = SpringUtils.getBean(AutomationBundlesService.class).getActiveBundleStateOrNull(projectKey);
            if (state == null) throw ErrorContext.iaef("Project %s has no active bundle", projectKey);
            return state.bundleId;
        }
    }

    /**
     * For example "v1.2_rc-3" passes, while "..", "." and "a/b" are refused, so an id can never
     * climb out of or name a parent folder.
     */
    public static void checkBundleId(String bundleId) {
        ErrorContext.checkNotEmpty(bundleId, "bundle id");
        if (!bundleId.matches("[A-Za-z0-9_.\\-]+") || bundleId.matches("\\.+")) {
            throw ErrorContext.iaef("Invalid bundle id: %s", bundleId);
        }
    }

    /** The manifest of the archive; a bad argument if the file is not a bundle archive. */
    public static ExportedProject readManifest(File archive) throws IOException {
        try (ZipFile zf = new ZipFile(archive)) {
            ZipEntry e = zf.getEntry(MANIFEST_FILE);
            // A zip that opens but has no manifest entry is rejected here, before anything is
            // parsed.
            if (e == null) throw ErrorContext.iaef("Not a bundle archive: no %s in it", MANIFEST_FILE);
            ExportedProject manifest;
            try (InputStream is = zf.getInputStream(e)) {
                // The entry is read whole and decoded as UTF-8 before it is parsed as JSON.
                manifest = JSON.parse(new String(is.readAllBytes(), StandardCharsets.UTF_8), ExportedProject.class);
            } catch (JsonParseException jpe) {
                throw ErrorContext.iae("Invalid bundle manifest: " + jpe.getMessage(), jpe);
            }
            // Covers manifests that parse to nothing as well as those without a project key.
            if (manifest == null || manifest.projectKey == null) throw ErrorContext.iae("Invalid bundle manifest: no project key");
            // Ids taken from archives must meet the same rule as ids given when a bundle is made.
            checkBundleId(manifest.bundleId);
            // With FORMAT_VERSION 1, a manifest saying 2 is refused, while 1 or lower is accepted.
            if (manifest.formatVersion > ExportedProject.FORMAT_VERSION) {
                throw ErrorContext.iaef("Bundle format %d is newer than this node reads (%d)", manifest.formatVersion, ExportedProject.FORMAT_VERSION);
            }
            return manifest;
        } catch (ZipException ze) {
            throw ErrorContext.iae("Not a bundle archive: " + ze.getMessage(), ze);
        }
    }

    /** Extracts the archive into the folder; entries that would land outside it are refused. */
    public static void extract(File archive, File dest) throws IOException {
        // The root is made absolute and normalized so that the startsWith test below compares
        // paths of the same form.
        Path root = dest.toPath().toAbsolutePath().normalize();
        try (ZipFile zf = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                Path target = root.resolve(e.getName()).normalize();
                // For example "../x" normalizes to a path outside root, and "./" normalizes to
                // root itself; both abort the extraction, and entries written before them stay on
                // disk.
                if (!target.startsWith(root) || target.equals(root)) throw ErrorContext.iaef("Invalid entry in bundle archive: %s", e.getName());
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Parent folders are created here because an archive need not hold directory
                // entries, and ProjectBundleExporter writes none.
                Files.createDirectories(target.getParent());
                try (InputStream is = zf.getInputStream(e)) {
                    // Files.copy without options throws when the target already exists, so
                    // extracting into a folder that already holds a file of the same name fails.
                    Files.copy(is, target);
                }
            }
        }
    }

    /** The files under the folder, as relative paths with '/', sorted. */
    public static List<String> listFiles(File dir) throws IOException {
        List<String> ret = new ArrayList<>();
        // A missing folder, or a path that is a plain file, gives an empty list rather than an
        // error.
        if (!dir.isDirectory()) return ret;
        Path root = dir.toPath();
        try (var paths = Files.walk(root)) {
            // The platform separator is turned into '/', so "recipes\a.json" on Windows lists as
            // "recipes/a.json", and the paths are then sorted as strings.
            paths.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace(File.separatorChar, '/')).sorted().forEach(ret::add);
        }
        return ret;
    }

    /** Deletes the folder and all it holds. */
    public static void deleteRecursively(File dir) throws IOException {
        // Deleting a folder that does not exist does nothing.
        if (!dir.exists()) return;
        try (var paths = Files.walk(dir.toPath())) {
            // Reverse order puts a child before its parent, for example "d/a/f" before "d/a"
            // before "d", so each folder is already empty when it is deleted.
            for (Path p : paths.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
