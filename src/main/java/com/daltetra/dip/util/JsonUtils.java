/*
 * Small helpers for building and reading Gson trees, each taking the null cases on itself so
 * callers need not check.
 */
package com.daltetra.dip.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Helpers on JSON trees.
 */
public class JsonUtils {
    /** The elements of {@code added} appended to {@code into}, which is created when null; null when both are. */
    public static JsonArray appendIntoJsonArray(JsonArray into, JsonArray added) {
        if (added == null) return into;
        // Changes into in place and returns it when it is not null, so the caller's own array
        // grows. A null added leaves into untouched, even when into is null.
        JsonArray ret = into == null ? new JsonArray() : into;
        ret.addAll(added);
        return ret;
    }

    /** Sets the property, unless the value is null. */
    public static void addFieldIfNotNull(JsonObject object, String name, String value) {
        if (value != null) object.addProperty(name, value);
    }

    /** The member as a string; empty when the object has no such member or it is null. */
    public static String getStringMemberOrEmpty(JsonObject o, String member) {
        JsonElement e = o.get(member);
        // getAsString also takes numbers and booleans, giving their text, and it throws for a
        // member that is an object.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
