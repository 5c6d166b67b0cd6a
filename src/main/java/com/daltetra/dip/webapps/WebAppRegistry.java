/*
 * Resolves a webapp type string to its meta, checking the built-in types first. Otherwise it scans
 * the plugin folders of the data directory on every call and builds a new meta for the first
 * plugin webapp whose name matches.
 */
package com.daltetra.dip.webapps;

import java.io.File;
import java.util.Map;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.webapps.bokeh.BokehWebAppMeta;
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
import com.daltetra.dip.webapps.shiny.ShinyWebAppMeta;

/**
 * The webapp types: the built-in ones, and custom ones of plugins, {@code webapp_<plugin>_<webapp>} for
 * each {@code plugins/(installed|dev)/<plugin>/webapps/<webapp>/webapp.json} of the data directory.
 */
public class WebAppRegistry {
    public static final WebAppMeta STANDARD = new WebAppMeta("STANDARD",
            Map.of("body.html", "html", "style.css", "css", "script.js", "js", "backend.py", "python"), null);

    public static WebAppMeta getMeta(String type) {
        if (type == null) throw new IllegalArgumentException("No webapp type");
        switch (type) {
            case "STANDARD": return STANDARD;
            case "BOKEH": return BokehWebAppMeta.META;
            case "DASH": return DashWebAppMeta.META;
            case "SHINY": return ShinyWebAppMeta.META;
            default: break;
        }
        // Installed plugins are searched before dev ones, so when both have a match the installed
        // one wins.
        for (String kind : new String[] {"installed", "dev"}) {
            // listFiles returns null for a missing folder, which the loop treats as having no
            // plugins.
            File[] plugins = new File(DKUApp.getBaseFolderF(), "plugins/" + kind).listFiles(File::isDirectory);
            for (File plugin : plugins == null ? new File[0] : plugins) {
                File[] webapps = new File(plugin, "webapps").listFiles(d -> new File(d, "webapp.json").isFile());
                for (File w : webapps == null ? new File[0] : webapps) {
                    // Names are joined with underscores, so type "webapp_charts_heat" matches
                    // plugins/installed/charts/webapps/heat/webapp.json; a plugin type has no code
                    // files of its own.
                    if (type.equals("webapp_" + plugin.getName() + "_" + w.getName())) return new WebAppMeta(type, Map.of(), w);
                }
            }
        }
        throw new IllegalArgumentException("Unknown webapp type: " + type);
    }
}
