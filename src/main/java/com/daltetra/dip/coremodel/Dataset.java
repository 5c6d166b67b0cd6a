/*
 * Wraps a dataset's stored settings with helpers the running program needs: full-name handling,
 * typed access to params, and schema repair. Conversions to and from SerializedDataset go through
 * a JSON round trip, and projectKey and name are copied across explicitly afterwards. getParamsAs
 * remembers the object it returns, so a later serialize() folds the caller's edits to that object
 * back into params. The order that works is: read with getParamsAs, change the fields, then
 * serialize.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

/**
 * A dataset as the running program uses it: its stored settings, and where it sits.
 */
public class Dataset extends SerializedDataset {
    /** The params last read with {@link #getParamsAs}; {@link #serialize()} keeps the changes made to their fields. */
    private transient Object typedParams;

    /** {@code PROJECTKEY.name}, how other projects' objects refer to the dataset. */
    public String getFullName() {
        return projectKey + "." + name;
    }

    /** Sets the project and the name from {@code PROJECTKEY.name}. */
    public void setFullName(String fullName) {
        // The first dot splits the string: "PROJ.my.ds" gives projectKey "PROJ" and name "my.ds".
        // A string with no dot makes substring throw StringIndexOutOfBoundsException.
        int dot = fullName.indexOf('.');
        projectKey = fullName.substring(0, dot);
        name = fullName.substring(dot + 1);
    }

    @Override
    public <T> T getParamsAs(Class<T> clazz) {
        T ret = super.getParamsAs(clazz);
        // Only the object from the latest call is kept, so changes made to an object from an
        // earlier call are no longer merged.
        typedParams = ret;
        return ret;
    }

    public static Dataset fromSerialized(SerializedDataset sd) {
        Dataset d = JSON.parse(JSON.toJsonObject(sd), Dataset.class);
        // Set after the parse, so the result holds the source's key and name whatever the JSON
        // round trip carries.
        d.projectKey = sd.projectKey;
        d.name = sd.name;
        return d;
    }

    /** The same conversion, for callers that already checked the caller's rights. */
    public static Dataset fromSerializedUnsafe(SerializedDataset sd) {
        return fromSerialized(sd);
    }

    /** The same conversion, the dataset placed at {@code PROJECTKEY.name}. */
    public static Dataset fromSerializedUnsafe(String fullName, SerializedDataset sd) {
        Dataset d = fromSerialized(sd);
        d.setFullName(fullName);
        return d;
    }

    /** A copy of the stored settings. */
    public SerializedDataset serialize() {
        if (typedParams != null) {
            // Each top-level field of the typed object overwrites the key of the same name in a
            // deep copy of params, and keys the typed class lacks are kept. The merged object then
            // replaces this dataset's own params, so serialize changes this object too.
            com.google.gson.JsonObject merged = params == null ? new com.google.gson.JsonObject() : params.deepCopy();
            JSON.toJsonObject(typedParams).entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
            params = merged;
        }
        SerializedDataset sd = JSON.parse(JSON.toJsonObject(this), SerializedDataset.class);
        sd.projectKey = projectKey;
        sd.name = name;
        return sd;
    }

    public SerializedDataset getModel() {
        return this;
    }

    public String getName() {
        return name;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Makes the schema fit the rules every stored dataset follows (CSV headers and SQL columns): no blank
     * name, no name twice. Renames what breaks them and tells what it changed.
     */
    public InfoMessage.InfoMessages fixupSchemaPerDatasetConstraint(AuthCtx authCtx, Schema s) {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; i < s.getColumns().size(); i++) {
            SchemaColumn col = s.getColumns().get(i);
            // Blank names become col_<index>. Duplicates are detected case-insensitively and get
            // _1, _2, ... until the name is free. Example: columns "a", "", "A" become "a",
            // "col_1", "A_1", with two warnings. The column list and each column name must be
            // non-null.
            String wanted = col.name.isBlank() ? "col_" + i : col.name;
            String n = wanted;
            for (int k = 1; !seen.add(n.toLowerCase()); k++) n = wanted + "_" + k;
            if (!n.equals(col.name)) {
                ret.addMessage(InfoMessage.of(InfoMessage.Severity.WARNING, null, "Column renamed",
                        "Column " + i + " '" + col.name + "' renamed to '" + n + "' (names must be non-blank and unique)"));
                col.name = n;
            }
        }
        return ret;
    }

    /** A view of the storage settings. */
    public static class Params implements SerializedDataset.Params {
        private final com.google.gson.JsonObject params;

        Params(com.google.gson.JsonObject params) {
            this.params = params;
        }

        /** The connection the data is in, or null for data the platform holds itself. */
        @Override
        public String getConnection() {
            return params != null && params.has("connection") && !params.get("connection").isJsonNull() ? params.get("connection").getAsString() : null;
        }
    }

    @Override
    public SerializedDataset.Params getParams() {
        return super.getParams();
    }

    public PartitioningScheme getPartitioningSchema() {
        return partitioning;
    }
}
