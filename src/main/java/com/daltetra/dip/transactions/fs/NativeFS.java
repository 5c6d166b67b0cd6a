package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A folder of the local file system, as a {@link ReadWriteFS}.
 */
public class NativeFS implements ReadWriteFS {
    private final File root;

    private NativeFS(File root) {
        this.root = root;
    }

    public static Builder from(File root) {
        return new Builder(root);
    }

    public static class Builder {
        private final File root;

        private Builder(File root) {
            this.root = root;
        }

        public NativeFS build() {
            return new NativeFS(root);
        }
    }

    private File file(RelFile path) {
        String p = path.getPath();
        if (p.equals("..") || p.startsWith("../")) throw new IllegalArgumentException("Path outside of its folder: " + path);
        return p.isEmpty() ? root : new File(root, p);
    }

    @Override
    public boolean exists(RelFile path) {
        return file(path).exists();
    }

    @Override
    public void makeDirectory(RelFile path) throws IOException {
        Files.createDirectories(file(path).toPath());
    }

    @Override
    public OutputStream openWrite(RelFile path) throws IOException {
        File f = file(path);
        Files.createDirectories(f.getParentFile().toPath());
        return new FileOutputStream(f);
    }

    @Override
    public ReadWriteFS directoryView(RelFile path) {
        return new NativeFS(file(path));
    }
}
