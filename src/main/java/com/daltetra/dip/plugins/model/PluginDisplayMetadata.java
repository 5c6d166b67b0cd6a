/*
 * Holds the text, icon, license, link and tags shown for a plugin; tags starts as an empty list so
 * callers can add to it.
 */
package com.daltetra.dip.plugins.model;

import java.util.ArrayList;
import java.util.List;

/**
 * How a plugin is shown: the {@code meta} of its {@code plugin.json}.
 */
public class PluginDisplayMetadata {
    public String label;
    public String description;
    public String author;
    public String icon;
    public String licenseInfo;
    public String url;
    public List<String> tags = new ArrayList<>();
}
