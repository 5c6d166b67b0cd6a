package com.daltetra.dip.plugins.model;

/**
 * What a plugin says of itself in its {@code plugin.json}.
 */
public class PluginDesc {
    public String id;
}
