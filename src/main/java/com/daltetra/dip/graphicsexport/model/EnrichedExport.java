/*
 * Carries what enrich built to exportAndWait, which names the file after the title, renders the
 * html and then sets exportFile, null until then.
 */
package com.daltetra.dip.graphicsexport.model;

import java.io.File;

/**
 * An export with what it shows: a title (also the file's name) and the HTML content given to the
 * renderer; then the file it made.
 */
public class EnrichedExport {
    public final String title;
    public final String html;
    public File exportFile;

    public EnrichedExport(String title, String html) {
        this.title = title;
        this.html = html;
    }
}
