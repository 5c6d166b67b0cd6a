/*
 * Merges layers of JSON variables into one object and expands ${name} references inside string
 * values. Layers are applied in list order, so a key in a later layer replaces the same key from
 * an earlier one, and null layers are skipped. Expansion is recursive: a referenced string value
 * is itself expanded before it is substituted, down to a fixed depth. Non-string values are
 * substituted as their JSON text.
 */
package com.daltetra.dip.variables;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Variables resolved from layers, the later ones overriding the earlier. In string values,
 * {@code ${name}} is replaced by the resolved value of that variable (left as is if unknown).
 */
public class VariablesContext {
    /**
     * Captures the name between ${ and the first following }, so a name can never contain a
     * closing brace.
     */
    private static final Pattern REF = Pattern.compile("\\$\\{([^}]+)\\}");
    private final JsonObject merged = new JsonObject();

    public VariablesContext(List<JsonObject> layers) {
        for (JsonObject layer : layers) {
            if (layer == null) continue;
            // Values are deep-copied, so later changes to the caller's layers do not reach this
            // context.
            for (Map.Entry<String, JsonElement> e : layer.entrySet()) merged.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    /** The variables with their JSON types, string values expanded. */
    public JsonObject getAllVariablesTyped() {
        JsonObject ret = new JsonObject();
        for (Map.Entry<String, JsonElement> e : merged.entrySet()) {
            JsonElement v = e.getValue();
            // Non-string values are the context's own elements rather than copies.
            ret.add(e.getKey(), v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? new JsonPrimitive(expand(v.getAsString(), 0)) : v);
        }
        return ret;
    }

    /** The variables as strings: expanded strings as they are, other values in their JSON form. */
    public Map<String, String> getAllVariables() {
        Map<String, String> ret = new LinkedHashMap<>();
        getAllVariablesTyped().entrySet().forEach(e -> ret.put(e.getKey(), asString(e.getValue())));
        return ret;
    }

    private static String asString(JsonElement v) {
        return v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? v.getAsString() : v.toString();
    }

    /**
     * The depth limit ends reference cycles: with a = "${b}" and b = "${a}", recursion stops after
     * depth 10 and returns the remaining text with its reference unexpanded.
     */
    private String expand(String s, int depth) {
        if (depth > 10) return s;
        Matcher m = REF.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            JsonElement v = merged.get(m.group(1));
            // An unknown name keeps the whole match, such as "${x}"; a number 3 becomes "3", and
            // an object becomes its compact JSON text.
            String rep = v == null ? m.group() : v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? expand(v.getAsString(), depth + 1) : v.toString();
            // quoteReplacement keeps any $ or \ in a value literal instead of letting them be read
            // as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Replaces the references to variables; fails on a reference to an unknown variable. */
    public String expand(String s) {
        if (s == null) return null;
        Matcher m = REF.matcher(s);
        // Only references written directly in s are checked; unknown references nested inside
        // variable values are still left as written.
        while (m.find()) {
            if (!merged.has(m.group(1))) throw new IllegalArgumentException("Unknown variable: " + m.group(1));
        }
        return expand(s, 0);
    }

    /** Replaces the references to known variables; the others stay as written. */
    public String expandAllowUnresolved(String s) {
        return s == null ? null : expand(s, 0);
    }
}
