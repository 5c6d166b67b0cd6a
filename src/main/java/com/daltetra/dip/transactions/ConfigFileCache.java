package com.daltetra.dip.transactions;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.daltetra.dip.transactions.fs.RelFile;

/**
 * The config files held in memory, by path under the config folder. Transactions read the files
 * themselves, so nothing is held until a reader caches one.
 */
public class ConfigFileCache {
    private final Map<String, String> items = new ConcurrentHashMap<>();

    /** Drops the file, or every file under the folder. */
    public void invalidate(RelFile file) {
        String p = file.getPath();
        items.keySet().removeIf(k -> p.isEmpty() || k.equals(p) || k.startsWith(p + "/"));
    }

    /** A line per held file: its path and size. */
    public void inspectionData(Writer w) throws IOException {
        w.write("Cached config files: " + items.size() + "\n");
        for (Map.Entry<String, String> e : new TreeMap<>(items).entrySet()) {
            w.write(e.getKey() + "\t" + e.getValue().length() + " chars\n");
        }
    }

    /** The held content of the file, or a line saying it is not held. */
    public String fullDumpItem(String path) {
        String v = items.get(RelFile.fromPath(path).getPath());
        return v != null ? v : "Not cached: " + path + "\n";
    }
}
