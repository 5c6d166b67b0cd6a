/*
 * Holds a chart's settings as public fields, with def kept as raw JSON. Two helpers tell whether
 * the chart is still untouched and how its type should be labelled.
 */
package com.daltetra.dip.pivot.frontend.model;

import com.google.gson.JsonObject;

/**
 * The definition of a chart: its name, its type and variant, and the columns it shows.
 */
public class ChartDef {
    public String name;
    public String type;
    public String variant;
    public JsonObject def;

    /** A chart nobody set up yet: no type chosen and no name given. */
    public boolean isNewChartEmpty() {
        // A chart with a name but no type, or with a type but no name, does not count as empty.
        return type == null && (name == null || name.isEmpty());
    }

    /** The type as shown, with its variant when there is one, e.g. "grouped_columns (stacked)". */
    public String getChartDisplayName() {
        if (type == null) return null;
        // No type gives null even when a variant is set; a null or empty variant gives the bare
        // type.
        return variant == null || variant.isEmpty() ? type : type + " (" + variant + ")";
    }
}
