/*
 * Keeps the values of a partition in an unmodifiable copy, so later changes to the caller's list
 * don't show through, and builds its id by joining those values.
 */
package com.daltetra.dip.partitioning;

import java.util.List;

/**
 * One partition of a dataset: one value per dimension of its partitioning. Its id joins the values
 * with {@code |}.
 */
public class Partition {
    private final List<String> values;

    /** Null values: no partition (the data of what is not partitioned). */
    public Partition(List<String> values) {
        // List.copyOf throws on a null element, so no stored value is ever null; a null list gives
        // no values and an empty id.
        this.values = values == null ? List.of() : List.copyOf(values);
    }

    /** The one partition of what is not partitioned. */
    public static Partition newNP() {
        // The single value "NP" is also the id of this partition.
        return new Partition(List.of("NP"));
    }

    public List<String> values() {
        return values;
    }

    public String id() {
        // The values FR and Paris give the id "FR|Paris".
        return String.join("|", values);
    }
}
