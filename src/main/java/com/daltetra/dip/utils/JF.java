/*
 * Builds a Gson JsonObject step by step: each with call turns the value into a tree through the
 * shared Gson and adds it under its key.
 */
package com.daltetra.dip.utils;

import com.google.gson.JsonObject;

/**
 * Builds small JSON objects: {@code JF.obj().with("k", v).get()}.
 */
public class JF {
    public static ObjectBuilder obj() {
        return new ObjectBuilder();
    }

    public static class ObjectBuilder {
        private final JsonObject obj = new JsonObject();

        public ObjectBuilder with(String key, Object value) {
            // An earlier entry with the same key is replaced, and a null value is stored as
            // JsonNull.
            obj.add(key, JSON.gson().toJsonTree(value));
            return this;
        }

        public JsonObject get() {
            return obj;
        }
    }
}
