/*
 * Sends a generated .docx to an HTTP client as an attachment, with its Word content type, its file
 * name as the download name and its exact length set before the bytes are copied.
 */
package com.daltetra.dip.analysis.docgen.helpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Files of generated documentation.
 */
public class MDGFileUtil {
    public static final String DOCX_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    /** Sends the .docx file as an attachment. */
    public static void sendDocxDownload(File file, HttpServletResponse resp) throws IOException {
        resp.setContentType(DOCX_CONTENT_TYPE);
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        // The length is set from the file before copying, so the file must not change in between.
        resp.setContentLengthLong(file.length());
        Files.copy(file.toPath(), resp.getOutputStream());
        // Flushing commits the headers and body at once.
        resp.flushBuffer();
    }
}
