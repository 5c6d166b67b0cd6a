/*
 * Maps a bare file extension to a content type by handing a made-up file name to a shared guessing
 * helper.
 */
package com.daltetra.dip.files;

import com.daltetra.dip.utils.DKUtils;

/**
 * Content types of files by their extension.
 */
public class MimeTypeUtils {
    public static class MimeType {
        public final String extension;
        public final String mimeType;

        MimeType(String extension, String mimeType) {
            this.extension = extension;
            this.mimeType = mimeType;
        }
    }

    /** The content type of files with the extension (without its dot), else application/octet-stream. */
    public static MimeType fromExtension(String extension) {
        // The helper reads a file name, so the extension gets a dummy stem: "csv" becomes "f.csv".
        return new MimeType(extension, DKUtils.guessMimeTypeFromExtension("f." + extension));
    }
}
