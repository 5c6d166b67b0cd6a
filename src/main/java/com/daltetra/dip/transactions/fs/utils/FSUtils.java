/*
 * Copies file trees into a ReadWriteFS, either a path of a NativeFS to the same relative paths in
 * the destination, or a local file or folder to a chosen destination path. RecursiveCopy collects
 * the source and destination through chained from and to calls, and run performs the copy.
 */
package com.daltetra.dip.transactions.fs.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

/**
 * Copies between the local file system and {@link ReadWriteFS} trees.
 */
public class FSUtils {
    public static RecursiveCopy newRecursiveCopy() {
        return new RecursiveCopy();
    }

    /**
     * Copies a folder and all it holds (files in name order): a path of a {@link NativeFS} to the same path in
     * the destination, or a local file or folder to a path of the destination.
     */
    public static class RecursiveCopy {
        /**
         * These hold two source modes: src with path, or from. A set from takes precedence in run.
         */
        private NativeFS src;
        private String path;
        private File from;
        private ReadWriteFS dst;
        private RelFile to;

        public RecursiveCopy from(NativeFS src, String path) {
            this.src = src;
            this.path = path;
            return this;
        }

        public RecursiveCopy from(File from) {
            this.from = from;
            return this;
        }

        public RecursiveCopy to(ReadWriteFS dst) {
            this.dst = dst;
            return this;
        }

        public RecursiveCopy to(ReadWriteFS dst, RelFile to) {
            this.dst = dst;
            this.to = to;
            return this;
        }

        public void run() throws IOException {
            if (from != null) {
                // Recursion starts at the to path, and each child's name is appended below it.
                copy(from, to);
                return;
            }
            // Folders come before their contents, so each folder exists before its files are
            // written. Each root-relative path of src is reused unchanged in dst.
            for (RelFile rf : src.listRecursive(path)) {
                if (src.isDirectory(rf)) {
                    if (!dst.isDirectory(rf)) dst.makeDirectory(rf);
                    continue;
                }
                // Both streams are closed even when the transfer fails. writeStream also creates
                // any missing parent folders.
                try (InputStream is = src.readStream(rf.getPath()); OutputStream os = dst.writeStream(rf)) {
                    is.transferTo(os);
                }
            }
        }

        private void copy(File f, RelFile dest) throws IOException {
            if (f.isDirectory()) {
                dst.makeDirectory(dest);
                File[] children = f.listFiles();
                // listFiles returns null when the folder cannot be read, and this is reported as
                // an error rather than copied as empty.
                if (children == null) throw new IOException("Cannot list folder " + f);
                // Files sort by their path text, which gives name order within one folder.
                Arrays.sort(children);
                // appendChildPath throws if a name would climb out of dest.
                for (File c : children) copy(c, dest.appendChildPath(c.getName()));
            } else if (f.isFile()) {
                try (OutputStream os = dst.openWrite(dest)) {
                    Files.copy(f.toPath(), os);
                }
            }
        }
    }
}
