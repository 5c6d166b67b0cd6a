/*
 * Turns an object into a Gson tree and walks it, replacing the value of every object member whose
 * lower-cased name contains one of the configured parts with a fixed marker string.
 */
package com.daltetra.dip.utils;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Copies of objects as JSON whose secret values are hidden, for logs and audits.
 */
public class JSONRedactor {
    public static final String REDACTED = "**redacted**";

    /** The (lower-case) parts of field names whose values are hidden. */
    public static class RedactionConfig {
        public final Set<String> secretKeyParts;

        public RedactionConfig(Set<String> secretKeyParts) {
            this.secretKeyParts = secretKeyParts;
        }
    }

    /** The object as JSON, with the values of the fields whose names hold a secret part hidden, at any depth. */
    public static JsonObject redactObject(Object o, RedactionConfig config) {
        // A null object gives an empty object instead of failing; a value that is not written as a
        // JSON object makes toJsonObject throw.
        JsonObject ret = o == null ? new JsonObject() : JSON.toJsonObject(o);
        redact(ret, config);
        return ret;
    }

    private static void redact(JsonElement e, RedactionConfig config) {
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(c -> redact(c, config));
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                String name = entry.getKey().toLowerCase(Locale.ROOT);
                // Null values stay null, and a redacted member's subtree is not walked any
                // further; with the part "pass", both "password" and "dbPassword" are hidden.
                if (config.secretKeyParts.stream().anyMatch(name::contains) && !entry.getValue().isJsonNull()) {
                    entry.setValue(new JsonPrimitive(REDACTED));
                } else {
                    redact(entry.getValue(), config);
                }
            }
        }
    }
}
