/*
 * Finds plugins by id in the list that PluginsLoadService rescans on every lookup. It also reads,
 * writes and deletes their settings through the transaction that TransactionContext holds for the
 * calling thread. Every settings path passes through checkPluginId first, so an id with '/' or '.'
 * never becomes a path segment.
 */
package com.daltetra.dip.plugins;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

/**
 * The plugins {@link PluginsLoadService} finds, and their settings in the config store:
 * {@code plugins/<id>/settings.json}, and {@code projects/<KEY>/plugins/<id>/settings.json} for a project.
 */
@Service
public class RegularPluginsRegistryService implements IPluginsRegistryService {
    @Autowired private PluginsLoadService pluginsLoadService;

    /** A plugin id names a folder: letters, digits, '_' and '-' only. */
    public static String checkPluginId(String pluginId) {
        // The '+' in the pattern needs at least one character, so null, "" and ids such as "../x"
        // or "a.b" all fail with IllegalArgumentException.
        if (pluginId == null || !pluginId.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Invalid plugin id: '" + pluginId + "'");
        return pluginId;
    }

    @Override
    public InstalledPluginDesc getInstalledDesc(String pluginId) {
        // The load list puts installed plugins before dev ones, so an id present in both resolves
        // to the installed one. The method returns null when no plugin matches.
        return pluginsLoadService.getLoadedPlugins().stream().filter(p -> p.desc.id.equals(pluginId)).findFirst().orElse(null);
    }

    @Override
    public InstalledPluginDesc getInstalledDescMand(String pluginId) {
        InstalledPluginDesc ipd = getInstalledDesc(pluginId);
        if (ipd == null) throw new NotFoundException("Plugin not found: " + pluginId);
        return ipd;
    }

    @Override
    public File getActualPluginFolder(String pluginId) {
        return getInstalledDescMand(pluginId).folder;
    }

    private static String settingsPath(String projectKey, String pluginId) {
        String p = "plugins/" + checkPluginId(pluginId) + "/settings.json";
        // For example, project "P1" and id "geo" give projects/P1/plugins/geo/settings.json. Only
        // the plugin id is checked here, not the project key.
        return projectKey == null ? p : "projects/" + projectKey + "/" + p;
    }

    @Override
    public PluginSettings getSettings(String pluginId) {
        return getSettings(null, pluginId, PluginSettings.class);
    }

    /** The settings, for the project when projectKey is not null, read as the class. */
    public <T extends PluginSettings> T getSettings(String projectKey, String pluginId, Class<T> clazz) {
        T s = TransactionContext.retrieve().readObjectUnsafe(settingsPath(projectKey, pluginId), clazz);
        try {
            // When nothing is stored, the method returns a new instance built with the class's
            // no-argument constructor, so callers never get null. A class without an accessible
            // constructor of that kind fails as IllegalStateException.
            return s != null ? s : clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void saveSettings(String projectKey, String pluginId, PluginSettings settings) {
        TransactionContext.retrieveWrite().writeObject(settingsPath(projectKey, pluginId), settings);
    }

    /** Drops the plugin's instance-wide settings, in the thread's write transaction. */
    public void removeSettings(String pluginId) {
        RWTransaction t = TransactionContext.retrieveWrite();
        // The existence check comes first, so removing settings that were never saved does
        // nothing.
        if (t.exists(settingsPath(null, pluginId))) t.delete(settingsPath(null, pluginId));
    }
}
