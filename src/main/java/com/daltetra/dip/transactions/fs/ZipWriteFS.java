package com.daltetra.dip.transactions.fs;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

/**
 * A zip archive written to a stream, one entry per file or folder, in the order they are written.
 * Closing it ends the archive and closes the stream.
 */
public class ZipWriteFS implements ReadWriteFS, AutoCloseable {
    private final ZipOutputStream zos;

    public ZipWriteFS(OutputStream os, int level) {
        this.zos = new ZipOutputStream(os);
        zos.setLevel(level);
    }

    /** Folders are entries of their own, never read back: none is known to exist. */
    @Override
    public boolean isDirectory(RelFile path) {
        return false;
    }

    @Override
    public synchronized boolean makeDirectory(RelFile path) throws IOException {
        if (path.isRoot()) return true;
        zos.putNextEntry(new ZipEntry(path.getPath() + "/"));
        zos.closeEntry();
        return true;
    }

    @Override
    public OutputStream writeStream(RelFile path) throws IOException {
        return writeStreamNoMkdir(path);
    }

    @Override
    public synchronized OutputStream writeStreamNoMkdir(RelFile path) throws IOException {
        zos.putNextEntry(new ZipEntry(path.getPath()));
        return new FilterOutputStream(zos) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                zos.closeEntry();
            }
        };
    }

    @Override
    public void close() throws IOException {
        zos.close();
    }
}
