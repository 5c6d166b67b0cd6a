/*
 * Describes a tree of files that can be written to, addressed by RelFile paths relative to its
 * root, with queries for existence and folders, folder creation, file streams and views rooted at
 * a subfolder. The default methods build text and JSON writes on top of openWrite, which uses
 * writeStream, so any implementation gets them from the abstract methods alone.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.JSON;

/**
 * A tree of files that is written to (a folder, a zip archive...), by paths relative to its root.
 */
public interface ReadWriteFS {
    boolean exists(RelFile path) throws IOException;

    boolean isDirectory(RelFile path) throws IOException;

    /** Creates the folder and its missing parents; false if it could not be made. */
    boolean makeDirectory(RelFile path) throws IOException;

    /** Writes the file, creating its missing parent folders; closing the stream ends the file. */
    OutputStream writeStream(RelFile path) throws IOException;

    /** Writes the file, whose parent folder must exist. */
    OutputStream writeStreamNoMkdir(RelFile path) throws IOException;

    /** The same tree, seen from the folder at that path. */
    ReadWriteFS directoryView(RelFile path);

    /**
     * Defaults to writeStream, so missing parent folders are created.
     */
    default OutputStream openWrite(RelFile path) throws IOException {
        return writeStream(path);
    }

    default void writeStringUTF8(RelFile path, String content) throws IOException {
        // try-with-resources closes the stream even if the write throws. Closing is what ends the
        // file in these implementations.
        try (OutputStream os = openWrite(path)) {
            os.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    default void writeStringUTF8(String path, String content) throws IOException {
        // The text is only wrapped: nothing is checked or normalized here.
        writeStringUTF8(RelFile.fromPath(path), content);
    }

    /** Writes the object as pretty JSON. */
    default void writeObject(RelFile path, Object o) throws IOException {
        // The content is whatever JSON.pretty returns for the object, written as UTF-8.
        writeStringUTF8(path, JSON.pretty(o));
    }

    default void writeObject(String path, Object o) throws IOException {
        writeObject(RelFile.fromPath(path), o);
    }
}
