/*
 * A static helper that looks up an installed plugin's description in the given registry by id.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;

/**
 * Helpers shared by the plugin controllers.
 */
public class PluginsController {
    /** The plugin; fails with a 404 if none has this id. */
    public static InstalledPluginDesc getInstalledPluginDesc(IPluginsRegistryService registry, String pluginId) {
        // Delegates to the registry's mandatory lookup; nothing is added here.
        return registry.getInstalledDescMand(pluginId);
    }
}
