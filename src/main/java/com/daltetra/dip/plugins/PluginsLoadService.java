/*
 * Scans the data directory's plugins/installed folder, then plugins/dev, and builds an
 * InstalledPluginDesc for each subfolder that holds a plugin.json parsed as a PluginDesc. Every
 * call rescans the disk, so the list matches the folders as they are now. A folder whose
 * descriptor cannot be read is logged and skipped; it does not fail the whole list.
 */
package com.daltetra.dip.plugins;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

/**
 * The plugins of this instance: one folder each, with its {@code plugin.json}, under the data directory's
 * {@code plugins/installed} (installed ones) and {@code plugins/dev} (plugins in development).
 */
@Service
public class PluginsLoadService {
    static DKULogger logger = DKULogger.getLogger("dku.plugins.load");

    public Collection<InstalledPluginDesc> getLoadedPlugins() {
        List<InstalledPluginDesc> ret = new ArrayList<>();
        // The order of this array sets the list order: all installed plugins come before the dev
        // ones, so callers that take the first match by id get the installed plugin.
        for (String kind : new String[] {"installed", "dev"}) {
            File[] folders = ApplicationConfigurator.getFile("plugins", kind).listFiles(File::isDirectory);
            // listFiles returns null when the kind's folder is missing or unreadable, and that
            // kind is then skipped.
            if (folders == null) continue;
            for (File folder : folders) {
                File descFile = new File(folder, "plugin.json");
                if (!descFile.isFile()) continue;
                try {
                    InstalledPluginDesc ipd = new InstalledPluginDesc();
                    ipd.desc = JSON.parseFile(descFile, PluginDesc.class);
                    // A descriptor without an id takes the folder's name; for example,
                    // plugins/dev/geo/plugin.json with no "id" gives "geo".
                    if (ipd.desc.id == null) ipd.desc.id = folder.getName();
                    ipd.folder = folder;
                    ipd.origin = kind.equals("dev") ? InstalledPluginDesc.PluginOrigin.DEV : InstalledPluginDesc.PluginOrigin.INSTALLED;
                    for (CodeEnvModel.EnvLang lang : CodeEnvModel.EnvLang.values()) {
                        // There is no break, so when several language folders exist, the last
                        // EnvLang in values() order that has one wins.
                        if (new File(folder, "code-env/" + lang.getFolderName()).isDirectory()) ipd.codeEnvLang = lang;
                    }
                    ret.add(ipd);
                } catch (Exception e) {
                    logger.warn("Plugin not loaded, unreadable " + descFile, e);
                }
            }
        }
        return ret;
    }
}
