/*
 * Defines how the rest of the code looks up installed plugins, their folders and their
 * instance-wide settings, and the message codes used to report plugin actions. Lookups come in
 * pairs: getInstalledDesc returns null for an unknown id, while the methods that fail with a 404
 * are for callers that treat a missing plugin as an error.
 */
package com.daltetra.dip.plugins;

import java.io.File;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.google.gson.JsonObject;

/**
 * The plugins of the instance and their settings. Settings are read in the thread's transaction.
 */
public interface IPluginsRegistryService {
    /**
     * Each code uses its enum name as its code and its constructor text as its title. Every code
     * points the user to the plugins page of the administration settings as the place where the
     * problem is resolved.
     */
    enum PluginCodes implements InfoMessage.MessageCode {
        ERR_PLUGIN_WITHOUT_CODEENV("Plugin without code env"),
        ERR_PLUGIN_USED_PLUGIN_DELETION("Plugin in use"),
        ERR_PLUGIN_NOT_DELETABLE("Plugin not deletable"),
        ERR_PLUGIN_INSTALL_FAILED("Plugin installation failed"),
        INFO_PLUGIN_DONE("Plugin action done"),
        WARN_PLUGIN_SETTINGS_INVALID("Plugin settings incomplete");

        private final String title;

        PluginCodes(String title) {
            this.title = title;
        }

        @Override
        public String getCode() {
            return name();
        }

        @Override
        public String getCodeTitle() {
            return title;
        }

        @Override
        public InfoMessage.FixabilityCategory getFixability() {
            return InfoMessage.FixabilityCategory.ADMIN_SETTINGS_PLUGINS;
        }
    }

    /** The settings of a plugin, instance-wide or for one project. */
    class PluginSettings {
        /** Values of the params the plugin's {@code plugin.json} declares. */
        public JsonObject config = new JsonObject();
        /** The code env the plugin's code runs in; none when blank. */
        public String codeEnvName;
    }

    /** The plugin; null if none has this id. */
    InstalledPluginDesc getInstalledDesc(String pluginId);

    /** The plugin; fails with a 404 if none has this id. */
    InstalledPluginDesc getInstalledDescMand(String pluginId);

    /** The folder the plugin is in (installed or dev); fails with a 404 if none has this id. */
    File getActualPluginFolder(String pluginId);

    /** The instance-wide settings of the plugin (empty ones when never saved). */
    PluginSettings getSettings(String pluginId);
}
