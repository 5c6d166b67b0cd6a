package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A zip archive being written to a stream, as a {@link ReadWriteFS}: one file is written at a time,
 * and {@link #close()} ends the archive.
 */
public class ZipWriteFS implements ReadWriteFS, AutoCloseable {
    private final ZipOutputStream zos;
    /** The files and folders written, folders with a trailing '/'. */
    private final Set<String> entries = new HashSet<>();
    private boolean writing;

    public ZipWriteFS(OutputStream os) {
        this.zos = new ZipOutputStream(os);
    }

    private static String name(RelFile path) {
        String p = path.getPath();
        if (p.isEmpty() || p.equals("..") || p.startsWith("../")) throw new IllegalArgumentException("Invalid path in archive: " + path);
        return p;
    }

    @Override
    public synchronized boolean exists(RelFile path) {
        String p = path.getPath();
        return p.isEmpty() || entries.contains(p) || entries.contains(p + "/");
    }

    @Override
    public synchronized void makeDirectory(RelFile path) throws IOException {
        if (path.getPath().isEmpty()) return;
        String n = name(path);
        if (entries.contains(n + "/")) return;
        addParents(n);
        putEntry(n + "/");
        zos.closeEntry();
    }

    @Override
    public synchronized OutputStream openWrite(RelFile path) throws IOException {
        String n = name(path);
        if (writing) throw new IllegalStateException("Another file of the archive is being written");
        if (entries.contains(n)) throw new IOException("File already in archive: " + n);
        addParents(n);
        putEntry(n);
        writing = true;
        return new FilterOutputStream(zos) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                zos.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                synchronized (ZipWriteFS.this) {
                    zos.closeEntry();
                    writing = false;
                }
            }
        };
    }

    private void addParents(String n) throws IOException {
        int i = n.indexOf('/');
        while (i > 0) {
            String dir = n.substring(0, i + 1);
            if (!entries.contains(dir)) {
                putEntry(dir);
                zos.closeEntry();
            }
            i = n.indexOf('/', i + 1);
        }
    }

    private void putEntry(String n) throws IOException {
        zos.putNextEntry(new ZipEntry(n));
        entries.add(n);
    }

    @Override
    public ReadWriteFS directoryView(RelFile path) {
        return new SubFS(this, path);
    }

    @Override
    public synchronized void close() throws IOException {
        zos.close();
    }

    /** A folder of another file tree, seen as a tree of its own. */
    static class SubFS implements ReadWriteFS {
        private final ReadWriteFS parent;
        private final RelFile base;

        SubFS(ReadWriteFS parent, RelFile base) {
            this.parent = parent;
            this.base = base;
        }

        private RelFile in(RelFile path) {
            return path.getPath().isEmpty() ? base : base.appendChildPath(path.getPath());
        }

        @Override
        public boolean exists(RelFile path) throws IOException {
            return parent.exists(in(path));
        }

        @Override
        public void makeDirectory(RelFile path) throws IOException {
            parent.makeDirectory(in(path));
        }

        @Override
        public OutputStream openWrite(RelFile path) throws IOException {
            return parent.openWrite(in(path));
        }

        @Override
        public ReadWriteFS directoryView(RelFile path) {
            return new SubFS(parent, in(path));
        }
    }
}
