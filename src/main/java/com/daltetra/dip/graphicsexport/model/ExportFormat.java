/*
 * The type and size that ExportFormatBuilder checks and the renderer receives as arguments; the
 * type's extension ends the output file's name.
 */
package com.daltetra.dip.graphicsexport.model;

/**
 * The file an export makes: its type and its page size (points for a PDF, pixels for an image).
 */
public class ExportFormat {
    public enum FileType {
        PDF("pdf"), PNG("png");

        public final String extension;

        FileType(String extension) {
            this.extension = extension;
        }
    }

    public FileType fileType;
    public int width;
    public int height;
}
