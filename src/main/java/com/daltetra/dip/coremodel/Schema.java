/*
 * Holds a column list with a lookup by name. getColumns returns the live list, so changes made
 * through it change the schema.
 */
package com.daltetra.dip.coremodel;

import java.util.List;

/**
 * The columns of a dataset; {@code userModified} when a user set them rather than a detection.
 */
public class Schema {
    /** Null when a schema sent to the API names no columns; a stored dataset's schema always has a list. */
    public List<SchemaColumn> columns;
    public boolean userModified;

    public List<SchemaColumn> getColumns() {
        return columns;
    }

    /** The column of that name, null when there is none. */
    public SchemaColumn getColumn(String name) {
        if (columns == null) return null;
        // Exact, case-sensitive match, and the first hit wins when names repeat. A column with a
        // null name met before a match throws NullPointerException.
        return columns.stream().filter(c -> c.name.equals(name)).findFirst().orElse(null);
    }
}
