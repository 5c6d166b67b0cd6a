package com.daltetra.dip.server.services.catalog;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The documents a catalog index answered with.
 */
public class LuceneResponseWrapper {
    public List<JsonObject> hits = new ArrayList<>();

    /** The hits as {@code {"hits": {"hits": [...]}}}. */
    public String serializeHits() {
        JsonArray arr = new JsonArray();
        hits.forEach(arr::add);
        JsonObject inner = new JsonObject();
        inner.add("hits", arr);
        JsonObject ret = new JsonObject();
        ret.add("hits", inner);
        return ret.toString();
    }
}
