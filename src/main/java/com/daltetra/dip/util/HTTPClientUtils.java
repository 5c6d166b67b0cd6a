/*
 * Streams a file to an HTTP response as a zip attachment, with its length and a download file
 * name.
 */
package com.daltetra.dip.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import jakarta.servlet.http.HttpServletResponse;

/**
 * HTTP helpers for the controllers.
 */
public class HTTPClientUtils {
    /** Sends the file as a zip attachment named after it. */
    public static void sendArchiveDownload(File f, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/zip");
        // Double quotes are stripped from the name so that it cannot end the quoted filename
        // parameter early.
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + f.getName().replace("\"", "") + "\"");
        // Headers are set before the body stream is opened, because they cannot change once output
        // is committed.
        resp.setContentLengthLong(f.length());
        try (OutputStream os = resp.getOutputStream()) {
            Files.copy(f.toPath(), os);
        }
    }
}
