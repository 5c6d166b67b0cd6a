package com.daltetra.dip.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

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

    /** Deletes the folder and everything under it; nothing when it does not exist. */
    public static void deleteDirectory(File dir) throws IOException {
        if (dir.exists()) {
            FileUtils.deleteDirectory(dir);
        }
    }

    /** The file; or, when it does not exist, its compressed copy {@code <name>.gz} if there is one. */
    public static File getWithAutoDecompress(File f) {
        File gz = new File(f.getPath() + ".gz");
        return !f.exists() && gz.isFile() ? gz : f;
    }

    /** The content of the file (or of its {@code .gz} copy), decompressed when its name ends in {@code .gz}. */
    public static InputStream readWithAutoDecompress(File f) throws IOException {
        File actual = getWithAutoDecompress(f);
        InputStream in = new FileInputStream(actual);
        return actual.getName().endsWith(".gz") ? new GZIPInputStream(in) : in;
    }

    /** The file at the path of the elements under the folder. */
    public static File build(File folder, String... elements) {
        File f = folder;
        for (String e : elements) f = new File(f, e);
        return f;
    }
}
