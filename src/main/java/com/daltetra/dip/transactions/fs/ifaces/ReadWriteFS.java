package com.daltetra.dip.transactions.fs.ifaces;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A tree of files that is written to (a folder, a zip archive...), by paths relative to its root.
 */
public interface ReadWriteFS {
    boolean exists(RelFile path) throws IOException;

    void makeDirectory(RelFile path) throws IOException;

    /** A stream that writes the file (its parent folders are made); closing it ends the file. */
    OutputStream openWrite(RelFile path) throws IOException;

    /** The same tree, seen from the folder at that path. */
    ReadWriteFS directoryView(RelFile path);

    default void writeStringUTF8(RelFile path, String content) throws IOException {
        try (OutputStream os = openWrite(path)) {
            os.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    default void writeStringUTF8(String path, String content) throws IOException {
        writeStringUTF8(RelFile.fromPath(path), content);
    }

    /** Writes the object as pretty JSON. */
    default void writeObject(RelFile path, Object o) throws IOException {
        writeStringUTF8(path, JSON.pretty(o));
    }

    default void writeObject(String path, Object o) throws IOException {
        writeObject(RelFile.fromPath(path), o);
    }
}
