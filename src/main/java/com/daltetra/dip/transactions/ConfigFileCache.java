/*
 * Gives inspection and invalidation access to the static content cache kept by ConfigTransaction,
 * and holds no state of its own. Every instance therefore sees and changes the same cache.
 */
package com.daltetra.dip.transactions;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import com.daltetra.dip.transactions.fs.RelFile;

/**
 * The config files the store holds in memory ({@link ConfigTransaction}'s cache), by path under the
 * config folder.
 */
public class ConfigFileCache {
    /** Drops the file, or every file under the folder. */
    public void invalidate(RelFile file) {
        ConfigTransaction.invalidateCache(file.getPath());
    }

    /** A line per held file: its path and size. */
    public void inspectionData(Writer w) throws IOException {
        // Copying into a TreeMap sorts the paths and fixes the listing while the live cache may
        // change. A cached absence prints as absent.
        Map<String, Optional<String>> items = new TreeMap<>(ConfigTransaction.cachedContents());
        w.write("Cached config files: " + items.size() + "\n");
        for (Map.Entry<String, Optional<String>> e : items.entrySet()) {
            w.write(e.getKey() + "\t" + e.getValue().map(v -> v.length() + " chars").orElse("absent") + "\n");
        }
    }

    /** The held content of the file, or a line saying it is not held. */
    public String fullDumpItem(String path) {
        // The path goes through RelFile so it matches the cache's key form. A missing key and a
        // cached absence both give the not-cached line.
        Optional<String> v = ConfigTransaction.cachedContents().get(RelFile.fromPath(path).getPath());
        return v != null && v.isPresent() ? v.get() : "Not cached: " + path + "\n";
    }
}
