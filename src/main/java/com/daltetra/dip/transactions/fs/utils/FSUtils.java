package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Copies between the local file system and {@link ReadWriteFS} trees.
 */
public class FSUtils {
    public static RecursiveCopy newRecursiveCopy() {
        return new RecursiveCopy();
    }

    /** Copies a local file or folder, and all it holds, to a path of a tree (files in name order). */
    public static class RecursiveCopy {
        private File from;
        private ReadWriteFS toFS;
        private RelFile to;

        public RecursiveCopy from(File from) {
            this.from = from;
            return this;
        }

        public RecursiveCopy to(ReadWriteFS fs, RelFile to) {
            this.toFS = fs;
            this.to = to;
            return this;
        }

        public void run() throws IOException {
            copy(from, to);
        }

        private void copy(File f, RelFile dest) throws IOException {
            if (f.isDirectory()) {
                toFS.makeDirectory(dest);
                File[] children = f.listFiles();
                if (children == null) throw new IOException("Cannot list folder " + f);
                Arrays.sort(children);
                for (File c : children) copy(c, dest.appendChildPath(c.getName()));
            } else if (f.isFile()) {
                try (OutputStream os = toFS.openWrite(dest)) {
                    Files.copy(f.toPath(), os);
                }
            }
        }
    }
}
