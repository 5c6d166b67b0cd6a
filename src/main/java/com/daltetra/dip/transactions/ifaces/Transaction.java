/*
 * Defines a read view of the config store that is held open until close; callers use
 * try-with-resources so that close always runs. Reads skip permission checks and return null for
 * missing files. The two listing defaults both build on listNames: one turns names into child
 * paths, the other keeps the JSON names and strips their extension. Write transactions extend this
 * view, so they list and read their own pending writes through the same methods.
 */
package com.daltetra.dip.transactions.ifaces;

import java.io.IOException;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.RelFile;

/**
 * A read of the config store, attached to the current thread until it is closed.
 * Paths are relative to the {@code config/} folder of the data directory.
 */
public interface Transaction extends AutoCloseable {
    /** The user the transaction runs as; null for a plain read. */
    AuthCtx getUser();

    boolean exists(String path);

    /** Reads a JSON file as an object, with no permission check; null when the file does not exist. */
    <T> T readObjectUnsafe(String path, Class<T> clazz);

    /** Reads a file of any text content, with no permission check; null when the file does not exist. */
    String readStringUnsafe(String path);

    /**
     * Narrows AutoCloseable.close so that it throws no checked exception, which lets
     * try-with-resources blocks skip a catch for the close.
     */
    @Override
    void close();

    /** The names of the files and folders directly in the folder, as this transaction sees them, sorted. */
    java.util.List<String> listNames(String dirPath);

    /** The files and folders directly in the folder, as this transaction sees them. */
    default java.util.List<RelFile> listFilesUnordered(RelFile dir) {
        // Keeps whatever order listNames returns, mapping each name to a child of dir through
        // appendChildPath.
        return listNames(dir.getPath()).stream().map(dir::appendChildPath).collect(java.util.stream.Collectors.toList());
    }

    /** Whether the path is a file (not a folder), as this transaction sees it. */
    boolean isFile(RelFile file) throws IOException;

    /** The names, without extension, of the JSON files directly in the folder, sorted. */
    default java.util.List<String> listJsonNames(String dirPath) {
        // The match is case-sensitive and drops the last five characters, so "a.json" gives "a",
        // "b.JSON" is skipped and a file named ".json" gives an empty name.
        return listNames(dirPath).stream().filter(n -> n.endsWith(".json")).map(n -> n.substring(0, n.length() - 5))
                .collect(java.util.stream.Collectors.toList());
    }
}
