/*
 * Opens an archive, looks up one entry by its exact name and parses the entry's UTF-8 text with
 * the shared Gson.
 */
package com.daltetra.dip.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reading entries of zip archives.
 */
public class ZipUtils {
    /** The JSON entry of that name, parsed; null if the archive has no such entry. */
    public static <T> T readFileContentJSON(File archive, String entryName, Class<T> clazz) throws IOException {
        try (ZipFile zf = new ZipFile(archive)) {
            ZipEntry e = zf.getEntry(entryName);
            if (e == null) return null;
            try (InputStream is = zf.getInputStream(e)) {
                // The entry is read whole into memory; the try blocks close both the stream and
                // the archive, even when parsing throws.
                return JSON.parse(new String(is.readAllBytes(), StandardCharsets.UTF_8), clazz);
            }
        }
    }
}
