/*
 * Guards plugin removal by origin: a plugin whose origin is neither INSTALLED nor DEV makes the
 * check throw a CodedException with ERR_PLUGIN_NOT_DELETABLE.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;

/**
 * Checks on plugins before actions on them.
 */
public class PluginValidatorHelper {
    /** Only plugins in {@code plugins/installed} or {@code plugins/dev} of the data directory may be removed. */
    public static void checkDeletablePlugin(InstalledPluginDesc desc) throws CodedException {
        // Every other origin fails, null included, since null differs from both constants.
        if (desc.origin != InstalledPluginDesc.PluginOrigin.INSTALLED && desc.origin != InstalledPluginDesc.PluginOrigin.DEV) {
            throw new CodedException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_NOT_DELETABLE, "The plugin " + desc.desc.id + " cannot be deleted");
        }
    }
}
