package com.daltetra.dip.variables;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The variables seen from a place (a project, ...), by name, and the expansion of {@code ${name}}
 * references with them.
 */
public class VariablesContext {
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

    private final Map<String, String> variables = new LinkedHashMap<>();

    /** Adds the variables, overriding those of the same name. */
    VariablesContext with(Map<String, String> more) {
        variables.putAll(more);
        return this;
    }

    public Map<String, String> getAllVariables() {
        return new LinkedHashMap<>(variables);
    }

    /** Replaces the references to known variables; the others stay as written. */
    public String expandAllowUnresolved(String s) {
        if (s == null) return null;
        Matcher m = REFERENCE.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = variables.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
