/*
 * Holds MonitoredOutputStream, which counts bytes before handing them to the wrapped stream and
 * throws IOException instead of passing on a write that would exceed the limit.
 */
package com.daltetra.dip.export.output;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Exports written to a stream.
 */
public class ExportToStream {
    /** A stream that fails once more than the given size (in MB) has been written through it. */
    public static class MonitoredOutputStream extends FilterOutputStream {
        private final long maxBytes;
        private long written;

        public MonitoredOutputStream(OutputStream out, long maxSizeMB) {
            super(out);
            // E.g. 10 MB gives 10485760 bytes; 0 makes the first byte fail.
            this.maxBytes = maxSizeMB * 1024L * 1024L;
        }

        private void count(long n) throws IOException {
            // The count grows before the check and stays raised after a failure, so every later
            // write fails too.
            written += n;
            if (written > maxBytes) throw new IOException("Export is larger than the maximum size of " + (maxBytes / (1024L * 1024L)) + " MB");
        }

        @Override
        public void write(int b) throws IOException {
            count(1);
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // FilterOutputStream's write(byte[]) delegates here, so a whole-array write is counted
            // once and passed on as one chunk.
            count(len);
            out.write(b, off, len);
        }
    }
}
