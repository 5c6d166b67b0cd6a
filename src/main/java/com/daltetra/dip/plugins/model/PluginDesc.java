/*
 * Holds the plugin's id, version, display metadata and parameter descriptions; meta and params
 * start non-null, so a description without them reads as empty.
 */
package com.daltetra.dip.plugins.model;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;

/**
 * What a plugin says of itself in its {@code plugin.json}.
 */
public class PluginDesc {
    public String id;
    public String version;
    public PluginDisplayMetadata meta = new PluginDisplayMetadata();
    /** The settings the plugin takes (its settings' {@code config}). */
    public List<ParamDesc> params = new ArrayList<>();

    public static class ParamDesc {
        public String name;
        public String label;
        public String type;
        public boolean mandatory;
        public JsonElement defaultValue;
    }
}
