package com.daltetra.dip.transactions.fs.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

/**
 * Copies between file systems.
 */
public class FSUtils {
    public static RecursiveCopy newRecursiveCopy() {
        return new RecursiveCopy();
    }

    /** Copies a folder and all it holds, each file and folder to the same path in the destination. */
    public static class RecursiveCopy {
        private NativeFS src;
        private String path;
        private ReadWriteFS dst;

        public RecursiveCopy from(NativeFS src, String path) {
            this.src = src;
            this.path = path;
            return this;
        }

        public RecursiveCopy to(ReadWriteFS dst) {
            this.dst = dst;
            return this;
        }

        public void run() throws IOException {
            for (RelFile rf : src.listRecursive(path)) {
                if (src.isDirectory(rf)) {
                    if (!dst.isDirectory(rf)) dst.makeDirectory(rf);
                    continue;
                }
                try (InputStream is = src.readStream(rf.getPath()); OutputStream os = dst.writeStream(rf)) {
                    is.transferTo(os);
                }
            }
        }
    }
}
