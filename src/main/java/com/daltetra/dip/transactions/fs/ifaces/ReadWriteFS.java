package com.daltetra.dip.transactions.fs.ifaces;

import java.io.IOException;
import java.io.OutputStream;

import com.daltetra.dip.transactions.fs.RelFile;

/**
 * A file system that files and folders are written to, by path relative to its root.
 */
public interface ReadWriteFS {
    boolean isDirectory(RelFile path) throws IOException;

    /** Creates the folder, whose parent must exist; false if it could not be made. */
    boolean makeDirectory(RelFile path) throws IOException;

    /** Writes the file, creating its missing parent folders. */
    OutputStream writeStream(RelFile path) throws IOException;

    /** Writes the file, whose parent folder must exist. */
    OutputStream writeStreamNoMkdir(RelFile path) throws IOException;
}
