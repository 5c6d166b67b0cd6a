package com.daltetra.dip.metrics;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

/**
 * The checks run on an object's metrics.
 */
public class ChecksSet {
    public List<JsonObject> checks = new ArrayList<>();
    public JsonObject displayedState = new JsonObject();
}
