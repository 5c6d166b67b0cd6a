/*
 * One column: a name, a type from a fixed enum mapped to lowercase JSON strings, and an optional
 * comment and meaning.
 */
package com.daltetra.dip.coremodel;

import com.google.gson.annotations.SerializedName;

/**
 * One column of a schema. A type the JSON names but this program does not know reads as null.
 */
public class SchemaColumn {
    public enum Type {
        /**
         * Each JSON name is the lowercased constant name; getTypeString relies on this to give
         * back the same string.
         */
        @SerializedName("string") STRING,
        @SerializedName("int") INT,
        @SerializedName("bigint") BIGINT,
        @SerializedName("double") DOUBLE,
        @SerializedName("boolean") BOOLEAN,
        @SerializedName("date") DATE
    }

    public String name;
    public Type type;
    public String comment;

    public SchemaColumn() {
    }

    public SchemaColumn(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /** The meaning (kind of values) users gave the column, by its id; null when none. */
    public String meaning;

    public String getMeaning() {
        return meaning;
    }

    /** The type as the schema writes it, e.g. "string"; null when unknown. */
    public String getTypeString() {
        // Example: BIGINT gives "bigint", the same text the type is stored as.
        return type == null ? null : type.name().toLowerCase();
    }
}
