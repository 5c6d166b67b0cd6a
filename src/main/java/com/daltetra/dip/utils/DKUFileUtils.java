package com.daltetra.dip.utils;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class DKUFileUtils {
    /** Creates the folder the file goes in, and the folders above it. */
    public static void mkdirsParent(File f) throws IOException {
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }
    }
}
