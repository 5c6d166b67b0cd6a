/*
 * Loads the list of searchable settings pages from a classpath resource when refreshSettingsFile
 * is called and hands the loaded list to callers; until the first refresh the list is empty.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The settings pages of the UI that a search can lead to, as listed in {@code pages-settings.json}
 * next to this class: each with its label, path (where it sits in the UI), URL, scope and the
 * permission (a key of the pages permission map) needed to see it, none for everyone.
 */
@Service
public class PagesSettingsSearchService {
    private static final String SETTINGS_FILE = "pages-settings.json";

    public static class PageSettings {
        public String label;
        public String path;
        public String url;
        public String scope;
        public String permission;
    }

    /**
     * volatile so a refreshed list is seen by other threads at once; a refresh replaces the list
     * whole rather than editing it.
     */
    private volatile List<PageSettings> pages = new ArrayList<>();

    /** Reads the list of pages again. */
    public void refreshSettingsFile() throws IOException {
        // The name is relative to this class's package, so the file must sit beside the class on
        // the classpath; a missing file throws and keeps the old list.
        try (InputStream is = PagesSettingsSearchService.class.getResourceAsStream(SETTINGS_FILE)) {
            if (is == null) {
                throw new IOException("No resource " + SETTINGS_FILE);
            }
            pages = JSON.parse(new String(is.readAllBytes(), StandardCharsets.UTF_8), new TypeToken<List<PageSettings>>() {});
        }
    }

    public List<PageSettings> list() {
        return pages;
    }
}
