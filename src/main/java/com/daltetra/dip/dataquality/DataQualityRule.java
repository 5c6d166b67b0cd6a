/*
 * Holds a data-quality rule's settings, its id and its display name, and derives names and ids
 * from its type and parameters.
 */
package com.daltetra.dip.dataquality;

import com.google.gson.JsonObject;

/**
 * A data-quality rule of a dataset; {@code autoRun} runs it each time the dataset is built.
 */
public class DataQualityRule {
    public String id;
    public String type;
    public String displayName;
    public boolean enabled = true;
    public boolean autoRun;
    public JsonObject params = new JsonObject();

    public String getId() {
        return id;
    }

    public DataQualityRule withId(String id) {
        this.id = id;
        return this;
    }

    /** Gives the rule a new random id. */
    public void initializeId() {
        id = com.daltetra.dip.util.SecretKeyGenerator.generate(8);
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Sets the display name from the rule's type and parameters, when it has none. */
    public void updateDisplayName() {
        if (displayName != null && !displayName.isBlank()) return;
        // With no display name set, it is built from the type (or "Rule" when null) and the
        // parameters. E.g. type min with params {"column":"x","min":3} gives "min (column=x,
        // min=3)". With no params it is just "min".
        StringBuilder sb = new StringBuilder(type == null ? "Rule" : type);
        params.entrySet().forEach(e -> sb.append(sb.indexOf("(") < 0 ? " (" : ", ").append(e.getKey()).append("=").append(
                e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        if (sb.indexOf("(") >= 0) sb.append(")");
        displayName = sb.toString();
    }

    /** The id that a check of this type and parameters had: stable for the same rule. */
    public String legacyCheckId() {
        // The id depends only on the type and the parameters' JSON, so two rules with equal type
        // and params get the same id: "type_" (or "rule_" for a null type) followed by a hex hash.
        String key = type + ":" + com.daltetra.dip.utils.JSON.json(params);
        return (type == null ? "rule" : type) + "_" + Integer.toHexString(key.hashCode());
    }
}
