/*
 * Holds what is known of one installed plugin: its parsed description, its folder on disk, whether
 * it is installed or a dev plugin, and the language of its code env.
 */
package com.daltetra.dip.plugins.model;

import java.io.File;

import com.daltetra.dip.code.CodeEnvModel;

/**
 * A plugin installed on this instance: its description and the folder it is installed in.
 */
public class InstalledPluginDesc {
    /** INSTALLED: under {@code plugins/installed}; DEV: under {@code plugins/dev}, editable. */
    public enum PluginOrigin { INSTALLED, DEV }

    public PluginDesc desc;
    public File folder;
    public PluginOrigin origin;
    /** The language of the code env the plugin defines in {@code code-env/<language>}; null if none. */
    public CodeEnvModel.EnvLang codeEnvLang;
}
