/*
 * Maps item paths of one managed folder onto a directory below a connection root and does file
 * operations there. The constructor fixes an absolute, normalized root and refuses one outside the
 * connection root. Every method that takes an item path goes through resolve, which strips leading
 * slashes, normalizes the path and refuses any path that leads out of the folder. describe turns a
 * file back into a slash-prefixed item path. close does nothing, so the try-with-resources blocks
 * of callers release nothing.
 */
package com.daltetra.dip.managedfolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * The files of one managed folder, in a folder of this machine. Item paths are relative to the
 * folder (a leading slash is allowed); none may lead out of it.
 */
public class ManagedFolderHandler implements AutoCloseable {
    /** One file of the folder: its path from the folder (with a leading slash), size and last change. */
    public static class FSItem {
        public String path;
        public long size;
        public long lastModified;
    }

    public static class ManagedFolderListing {
        public List<FSItem> items = new ArrayList<>();
    }

    private final ManagedFolder folder;
    private final Path root;

    public ManagedFolderHandler(ManagedFolder folder, String connectionRoot, String path) {
        this.folder = folder;
        Path base = Path.of(connectionRoot).toAbsolutePath().normalize();
        // Leading slashes are stripped because resolving an absolute path would replace the base.
        // Example: base /data with path "/P/in" gives /data/P/in, while "../x" normalizes to /x
        // and fails the check below.
        this.root = base.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!root.startsWith(base)) throw ErrorContext.iaef("The path of folder %s leaves the root of its connection", folder.getFullId());
    }

    public File getRoot() {
        return root.toFile();
    }

    /** The file of the item path ("" or "/": the folder itself); fails if it leads out of the folder. */
    public File resolve(String itemPath) {
        Path p = root.resolve(itemPath == null ? "" : itemPath.replaceFirst("^/+", "")).normalize();
        // startsWith compares whole path elements, so /data/P/in2 is not inside /data/P/in.
        // Example: "a/../../b" normalizes to a sibling of the root and is refused.
        if (!p.startsWith(root)) throw ErrorContext.iaef("Path %s leads out of folder %s", itemPath, folder.getFullId());
        return p.toFile();
    }

    public FSItem describe(File f) {
        FSItem item = new FSItem();
        // The file's path is made absolute and normalized so that relativize works whatever form
        // it was given in. Example: root /data/P/in and file /data/P/in/sub/a.csv give
        // "/sub/a.csv", with '/' as the separator on every OS.
        item.path = "/" + root.relativize(f.toPath().toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/');
        item.size = f.length();
        item.lastModified = f.lastModified();
        return item;
    }

    /** The files under the sub-folder (null: the whole folder), by path. */
    public ManagedFolderListing listItems(String subFolder) throws IOException {
        ManagedFolderListing ret = new ManagedFolderListing();
        File dir = resolve(subFolder);
        // A missing sub-folder, or one that is a file, gives an empty listing rather than an
        // error.
        if (!dir.isDirectory()) return ret;
        try (Stream<Path> s = Files.walk(dir.toPath())) {
            // Only regular files are kept, so empty sub-folders never appear. The sort on the full
            // path string keeps the order the same between runs.
            s.filter(Files::isRegularFile).sorted(Comparator.comparing(Path::toString)).forEach(p -> ret.items.add(describe(p.toFile())));
        }
        return ret;
    }

    /** An item of the folder, to be read. */
    public static class ItemInput {
        private final File file;

        ItemInput(File file) {
            this.file = file;
        }

        /** Its bytes as stored. */
        public InputStream rawStream() throws IOException {
            return new FileInputStream(file);
        }
    }

    public ItemInput getInputStream(String itemPath) {
        File f = resolve(itemPath);
        if (!f.isFile()) throw ErrorContext.iaef("%s is not a file of folder %s", itemPath, folder.getFullId());
        return new ItemInput(f);
    }

    /** Writes the item, making its parent folders; an existing one is kept and refused unless {@code overwrite}. */
    public FSItem write(String itemPath, InputStream in, boolean overwrite) throws IOException {
        File f = resolve(itemPath);
        // "" and "/" both resolve to the root itself, which cannot be written as a file.
        if (f.toPath().equals(root)) throw ErrorContext.iae("No item path given");
        if (f.isDirectory()) throw ErrorContext.iaef("%s is a folder", itemPath);
        // With overwrite set, the existing file is replaced by the REPLACE_EXISTING copy below.
        if (f.exists() && !overwrite) throw ErrorContext.iaef("%s already exists in folder %s", itemPath, folder.getFullId());
        // Missing parent folders are made first. Example: writing "/a/b/c.txt" into an empty
        // folder creates a and then b.
        FileUtils.forceMkdir(f.getParentFile());
        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // describe runs after the copy, so the size and time returned are those of the written
        // file.
        return describe(f);
    }

    /** Deletes the file, or the sub-folder with all it holds. */
    public void delete(File f) throws IOException {
        // A directory is removed with everything it holds; a file that does not exist is ignored.
        if (f.isDirectory()) {
            FileUtils.deleteDirectory(f);
        } else {
            Files.deleteIfExists(f.toPath());
        }
    }

    /** Deletes every item of the folder. */
    public void clear() throws IOException {
        // A root that does not exist yet is left alone rather than failing. Only the root's
        // contents go, so the root directory itself stays.
        if (root.toFile().isDirectory()) FileUtils.cleanDirectory(root.toFile());
    }

    @Override
    public void close() {
    }

    /** Copies the files of the folder into the tree, under the given path. */
    public void transferToReadWriteFS(ReadWriteFS fs, RelFile to) throws IOException {
        // The whole directory tree under the root is copied, starting from getRoot.
        FSUtils.newRecursiveCopy().from(getRoot()).to(fs, to).run();
    }
}
