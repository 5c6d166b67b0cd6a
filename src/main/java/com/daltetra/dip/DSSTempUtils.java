package com.daltetra.dip;

import java.io.File;
import java.io.IOException;

import com.daltetra.dip.util.AutoDelete;

/**
 * Temporary files under {@code tmp/} of the data directory.
 */
public class DSSTempUtils {
    /** A new empty file {@code tmp/<kind>/<prefix>...<.suffix>}, deleted when closed. */
    public static AutoDelete getTempFile(String kind, String prefix, String suffix) throws IOException {
        File dir = ApplicationConfigurator.getFile("tmp", kind);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create folder " + dir);
        return new AutoDelete(File.createTempFile(prefix + "-", "." + suffix, dir));
    }
}
