/*
 * Finds which installed plugin a model's custom algorithm belongs to and copies that plugin's
 * Python scoring folders into a tree. getUsedPlugins reads the algorithm from the model's train
 * info and gives at most one plugin, and it fails when that plugin is not installed. Its result is
 * what copyNecessaryPluginFiles takes, writing each plugin's python-lib and
 * python-prediction-algos under a folder named after the plugin id.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The plugins whose custom algorithms trained models: a model trained with the algorithm
 * {@code CustomPyPredAlgo_<pluginId>_<algorithm>} needs its plugin's Python code to be scored.
 */
@Service
public class MLPluginsService {
    static final String CUSTOM_ALGO_PREFIX = "CustomPyPredAlgo_";
    /** The folders of a plugin that scoring its algorithms needs. */
    static final String[] SCORING_FOLDERS = {"python-lib", "python-prediction-algos"};

    @Autowired private IPluginsRegistryService pluginsRegistry;

    public static class PluginInfo {
        public String pluginId;
        public File folder;
    }

    /** The plugins the model's algorithm comes from, by id; empty for a built-in algorithm. */
    public Map<String, PluginInfo> getUsedPlugins(FullModelId fmi) throws IOException {
        Map<String, PluginInfo> ret = new LinkedHashMap<>();
        JsonObject ti = fmi.getTrainInfo();
        // A missing or null algorithm is treated as built-in, so the result is empty.
        String algo = ti.has("algorithm") && !ti.get("algorithm").isJsonNull() ? ti.get("algorithm").getAsString() : "";
        if (!algo.startsWith(CUSTOM_ALGO_PREFIX)) return ret;
        String rest = algo.substring(CUSTOM_ALGO_PREFIX.length());
        int sep = rest.lastIndexOf('_');
        // The plugin id ends at the last underscore, so a plugin id may hold underscores but the
        // algorithm part may not. For example, "CustomPyPredAlgo_my_plugin_algo" gives
        // "my_plugin". When the rest holds no underscore, or only one at its start, the whole rest
        // is the id.
        String pluginId = sep > 0 ? rest.substring(0, sep) : rest;
        // Checking the installation here means a missing plugin fails before any folder is looked
        // up or copied.
        if (pluginsRegistry.getInstalledDesc(pluginId) == null) {
            throw new IllegalArgumentException("The model uses an algorithm of plugin " + pluginId + ", which is not installed");
        }
        PluginInfo pi = new PluginInfo();
        pi.pluginId = pluginId;
        pi.folder = pluginsRegistry.getActualPluginFolder(pluginId);
        ret.put(pluginId, pi);
        return ret;
    }

    /** Copies the scoring code of each plugin into {@code <pluginId>/} of the tree. */
    public void copyNecessaryPluginFiles(ReadWriteFS fs, Map<String, PluginInfo> plugins) throws IOException {
        for (PluginInfo pi : plugins.values()) {
            for (String folder : SCORING_FOLDERS) {
                File from = new File(pi.folder, folder);
                // A folder the plugin doesn't have is skipped rather than treated as an error.
                if (from.isDirectory()) FSUtils.newRecursiveCopy().from(from).to(fs, new RelFile(pi.pluginId, folder)).run();
            }
        }
    }
}
