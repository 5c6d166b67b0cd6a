/*
 * Reads and writes files under a local root folder, addressed by RelFile paths. Every access goes
 * through resolve, which normalizes the path, refuses anything outside the root and, unless turned
 * off, any path through a symbolic link. Writes can first go to a hidden temporary file beside the
 * target, which is moved over the target when the stream closes. Instances are built through
 * from(File) and the Builder. directoryView builds a new instance rooted at a subfolder with the
 * same settings.
 */
package com.daltetra.dip.transactions.fs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

/**
 * The files under a local folder, by path relative to it. Paths that leave the folder are refused;
 * by default so are paths through symbolic links, and writes over anything but a regular file, and
 * files are written to a temporary file moved in place.
 */
public class NativeFS implements ReadWriteFS {
    private final Path root;
    private final boolean skipFileTypeCheck;
    private final boolean atomicWrite;
    private final boolean rejectSymlinks;

    private NativeFS(Builder b) {
        // The root is made absolute and normalized so that resolve's startsWith check compares
        // paths in the same form.
        this.root = b.root.toPath().toAbsolutePath().normalize();
        this.skipFileTypeCheck = b.skipFileTypeCheck;
        this.atomicWrite = b.atomicWrite;
        this.rejectSymlinks = b.rejectSymlinks;
    }

    public static class Builder {
        private final File root;
        private boolean skipFileTypeCheck;
        /**
         * Atomic writes and symbolic-link rejection are on unless turned off. The file-type check
         * is on unless skipFileTypeCheck is set.
         */
        private boolean atomicWrite = true;
        private boolean rejectSymlinks = true;

        Builder(File root) {
            this.root = root;
        }

        public Builder skipFileTypeCheck(boolean v) {
            skipFileTypeCheck = v;
            return this;
        }

        public Builder atomicWrite(boolean v) {
            atomicWrite = v;
            return this;
        }

        public Builder rejectSymlinks(boolean v) {
            rejectSymlinks = v;
            return this;
        }

        public NativeFS build() {
            return new NativeFS(this);
        }
    }

    public static Builder from(File root) {
        return new Builder(root);
    }

    public File resolve(RelFile rf) {
        // Normalizing removes ".." before the check. For example, with root /data, "../x" becomes
        // /x, which fails startsWith. Path.startsWith compares whole names, so /data2 is not
        // treated as inside /data. An absolute rf path replaces the root in resolve and is also
        // refused here.
        Path p = root.resolve(rf.getPath()).normalize();
        if (!p.startsWith(root)) throw new IllegalArgumentException("Path outside of " + root + ": " + rf);
        if (rejectSymlinks) {
            // This walks from the target up to, but not including, the root, so a link anywhere
            // between them is refused. The root itself may be a link. Parts that do not exist yet
            // are not links and pass.
            for (Path q = p; q != null && !q.equals(root); q = q.getParent()) {
                if (Files.isSymbolicLink(q)) throw new IllegalArgumentException("Path through a symbolic link: " + rf);
            }
        }
        return p.toFile();
    }

    private File resolve(String path) {
        // A null path means the root.
        return resolve(RelFile.fromPath(path == null ? "" : path));
    }

    /** The files and folders directly in the folder (the root when no path is given). */
    public List<RelFile> listFiles(String path) {
        RelFile dir = RelFile.fromPath(path == null ? "" : path);
        List<RelFile> ret = new ArrayList<>();
        // list returns null when the path is not a folder or cannot be read, which gives an empty
        // list.
        String[] names = resolve(dir).list();
        if (names != null) {
            java.util.Arrays.sort(names);
            // appendChildPath throws on a name that would leave dir. Names returned by a folder
            // listing are plain names.
            for (String n : names) ret.add(dir.appendChildPath(n));
        }
        return ret;
    }

    /** Every file and folder under the path, the path itself first. */
    public List<RelFile> listRecursive(String path) throws IOException {
        List<RelFile> ret = new ArrayList<>();
        try (Stream<Path> s = Files.walk(resolve(path).toPath())) {
            // Sorting Paths puts each folder before everything inside it, so the starting path
            // comes first. Each result is relativized against the root, not against the starting
            // path, so the RelFiles are root-relative.
            s.sorted().forEach(p -> ret.add(RelFile.fromPath(root.relativize(p).toString())));
        }
        return ret;
    }

    public boolean isDirectory(String path) {
        return resolve(path).isDirectory();
    }

    public boolean isFile(String path) {
        return resolve(path).isFile();
    }

    public InputStream readStream(String path) throws IOException {
        return Files.newInputStream(resolve(path).toPath());
    }

    public void deleteFileOrDirectory(RelFile rf) throws IOException {
        Path p = resolve(rf).toPath();
        // With NOFOLLOW_LINKS a link whose target is gone still counts as existing and is deleted.
        // A missing path is not an error.
        if (!Files.exists(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes every child before its folder, because a folder must be empty
            // to be deleted.
            for (Path q : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(q);
        }
    }

    @Override
    public boolean exists(RelFile path) {
        return resolve(path).exists();
    }

    @Override
    public boolean isDirectory(RelFile path) {
        return resolve(path).isDirectory();
    }

    @Override
    public boolean makeDirectory(RelFile path) {
        File f = resolve(path);
        // mkdirs returns false when the folder already exists, so the isDirectory check makes an
        // existing folder count as success.
        return f.mkdirs() || f.isDirectory();
    }

    @Override
    public ReadWriteFS directoryView(RelFile path) {
        // resolve checks the subfolder against this root before the new instance uses it as its
        // own root.
        return from(resolve(path)).skipFileTypeCheck(skipFileTypeCheck).atomicWrite(atomicWrite).rejectSymlinks(rejectSymlinks).build();
    }

    @Override
    public OutputStream writeStream(RelFile path) throws IOException {
        Files.createDirectories(resolve(path).getParentFile().toPath());
        return writeStreamNoMkdir(path);
    }

    @Override
    public OutputStream writeStreamNoMkdir(RelFile path) throws IOException {
        Path target = resolve(path).toPath();
        // Files.exists and isRegularFile follow links, so a link to a regular file passes this
        // check. The check stops a write over a folder or a special file.
        if (!skipFileTypeCheck && Files.exists(target) && !Files.isRegularFile(target)) {
            throw new IOException("Not a regular file: " + path);
        }
        if (!atomicWrite) return Files.newOutputStream(target);
        // The temporary file sits in the target's folder, for example "a/.b.json.tmp" for
        // "a/b.json", so the move stays on one file system and can be atomic.
        Path tmp = target.resolveSibling("." + target.getFileName() + ".tmp");
        return new java.io.FilterOutputStream(Files.newOutputStream(tmp)) {
            // This is set by any failed write, so that close throws away the partial content
            // instead of publishing it.
            private boolean failed;

            @Override
            public void write(int b) throws IOException {
                try {
                    out.write(b);
                } catch (IOException | RuntimeException e) {
                    failed = true;
                    throw e;
                }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Overridden so that an array is written in one call. FilterOutputStream's own
                // version writes the array one byte at a time.
                try {
                    out.write(b, off, len);
                } catch (IOException | RuntimeException e) {
                    failed = true;
                    throw e;
                }
            }

            @Override
            public void close() throws IOException {
                // This closes the temporary file's stream before it is moved or deleted.
                super.close();
                if (failed) {
                    // After a failed write the target keeps its old content, and the partial
                    // temporary file is removed.
                    Files.deleteIfExists(tmp);
                    return;
                }
                // The target is replaced in one step, so readers see either the whole old content
                // or the whole new content.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
        };
    }
}
