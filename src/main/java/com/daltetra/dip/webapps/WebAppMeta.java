/*
 * Describes one webapp type: which Params fields hold code and the file names they are stored
 * under. For a plugin type it also gives the plugin folder that holds its backend.
 */
package com.daltetra.dip.webapps;

import java.io.File;
import java.util.Map;

/**
 * A type of webapp: which of its params are code, kept as which files, and for a custom webapp the
 * plugin folder that holds its code.
 */
public class WebAppMeta {
    public final String type;
    /** File name to the param that holds its content. */
    public final Map<String, String> codeFiles;
    /** The plugin's folder of a custom webapp (with its {@code backend.py}); null for the built-in types. */
    public final File pluginWebAppDir;

    public WebAppMeta(String type, Map<String, String> codeFiles, File pluginWebAppDir) {
        this.type = type;
        this.codeFiles = codeFiles;
        this.pluginWebAppDir = pluginWebAppDir;
    }

    public boolean isCustomWebApp() {
        // A custom type is recognized only by having a plugin folder.
        return pluginWebAppDir != null;
    }
}
