/*
 * Plain holder of the checks to run, in list order, together with a JSON object of display state
 * kept with them.
 */
package com.daltetra.dip.metrics;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.metrics.checks.Check;
import com.google.gson.JsonObject;

/**
 * The checks run on an object's metrics.
 */
public class ChecksSet {
    public List<Check> checks = new ArrayList<>();
    public JsonObject displayedState = new JsonObject();
}
