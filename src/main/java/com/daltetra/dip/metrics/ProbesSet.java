/*
 * Holds an object's metric settings: probe definitions as raw JSON, engine settings and the
 * displayed metrics, each starting empty.
 */
package com.daltetra.dip.metrics;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

/**
 * The metrics computed on an object: the probes and how to run them.
 */
public class ProbesSet {
    public List<JsonObject> probes = new ArrayList<>();
    public JsonObject engineConfig = new JsonObject();
    public DisplayedMetricsSet displayedState = new DisplayedMetricsSet();
}
