package com.daltetra.dip.plugins.model;

import java.io.File;

/**
 * A plugin installed on this instance: its description and the folder it is installed in.
 */
public class InstalledPluginDesc {
    public PluginDesc desc;
    public File folder;
}
