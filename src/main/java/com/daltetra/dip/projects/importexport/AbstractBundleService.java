/*
 * Keeps the on-disk layout and the state files of bundles, while subclasses only name the root
 * folder and the state file. Paths are built project folder first, then bundle folder, and each
 * step checks its argument before any file is touched. A state file is read as JSON into whatever
 * class the caller asks for. It is written through a temporary file that is moved over the real
 * one, so readers see either the old state or the new one. Callers of one service instance that
 * synchronize on lockFor with the same key run one at a time.
 */
package com.daltetra.dip.projects.importexport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ConcurrentHashMap;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.JSON;

/**
 * What the design and automation bundle services share: where a project's bundles live, one lock a
 * project, the state file of each bundle.
 */
public abstract class AbstractBundleService {
    /** How to activate a bundle. */
    public static class BundleActivationOptions {
        /** Answer at once with the running task instead of waiting for its end. */
        public boolean async;
    }

    public static class BundlePreloadOptions {
        public boolean async;
    }

    /**
     * Holds one monitor object per project key, created on first use. computeIfAbsent gives every
     * thread that asks for the same key the same object.
     */
    private final ConcurrentHashMap<String, Object> projectLocks = new ConcurrentHashMap<>();

    /** The folder of the data directory that holds the bundles of every project. */
    protected abstract String getRootFolderName();

    /** The name of the state file in a bundle's folder. */
    protected abstract String getStateFileName();

    protected Object lockFor(String projectKey) {
        return projectLocks.computeIfAbsent(projectKey, k -> new Object());
    }

    protected File getProjectBundlesDir(String projectKey) {
        // Only letters, digits and underscores pass, so keys such as "../X" or "A/B" are refused
        // before they become a path segment. A null key also throws IllegalArgumentException.
        if (projectKey == null || !projectKey.matches("[A-Za-z0-9_]+")) throw new IllegalArgumentException("Invalid project key: " + projectKey);
        return ApplicationConfigurator.getFile(getRootFolderName(), projectKey);
    }

    protected File getBundleDir(String projectKey, String bundleId) {
        // The bundle id is checked by CommonBundleUtils before it is used as a folder name under
        // the project's folder.
        CommonBundleUtils.checkBundleId(bundleId);
        return new File(getProjectBundlesDir(projectKey), bundleId);
    }

    protected <T> T readStateOrNull(File bundleDir, Class<T> clazz) throws IOException {
        File f = new File(bundleDir, getStateFileName());
        // A missing state file, or a path that is a directory, yields null instead of an
        // exception, so readers do not count a folder without a state file as a bundle.
        return f.isFile() ? JSON.parseFile(f, clazz) : null;
    }

    protected <T> T readStateMandatory(String projectKey, String bundleId, Class<T> clazz) throws IOException {
        T state = readStateOrNull(getBundleDir(projectKey, bundleId), clazz);
        // One NotFoundException covers both a missing bundle folder and a folder whose state file
        // has not been written yet, as happens while an import is still extracting.
        if (state == null) throw new NotFoundException("Bundle " + bundleId + " does not exist in project " + projectKey);
        return state;
    }

    protected void writeState(File bundleDir, Object state) throws IOException {
        // The folder is created first, so the state can be written into a folder that does not
        // exist yet.
        Files.createDirectories(bundleDir.toPath());
        // The temporary file has a leading dot and sits in the same folder as the target, so the
        // move stays on one file system, which ATOMIC_MOVE needs.
        File tmp = new File(bundleDir, "." + getStateFileName() + ".tmp");
        Files.writeString(tmp.toPath(), JSON.pretty(state));
        // REPLACE_EXISTING lets a rewrite replace the previous state. With ATOMIC_MOVE the file is
        // swapped in one step, and a file system that cannot do that makes the move throw.
        Files.move(tmp.toPath(), new File(bundleDir, getStateFileName()).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Saves the stream to a new file of the data directory's tmp folder. */
    protected static File saveToTempFile(InputStream is) throws IOException {
        File tmpDir = ApplicationConfigurator.getFile("tmp");
        Files.createDirectories(tmpDir.toPath());
        // createTempFile picks a unique name of the form bundle-<random>.zip, so concurrent
        // uploads never share a file. The caller owns the file and deletes it.
        File f = File.createTempFile("bundle-", ".zip", tmpDir);
        // REPLACE_EXISTING is needed because createTempFile has already created the empty file,
        // and without it the copy would fail on the existing file.
        Files.copy(is, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }
}
