/*
 * Gives each column name a stable index in the order names are first asked for, so rows with one
 * slot per name line up with columnNames().
 */
package com.daltetra.dip.datalayer.streamimpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns of a stream of rows, by name, each with its index in the rows.
 */
public class StreamColumnFactory {
    private final List<String> names = new ArrayList<>();
    private final Map<String, Integer> indexes = new HashMap<>();

    /** The index of the column of that name, added if the stream did not have it. */
    public int column(String name) {
        // E.g. column("a"), column("b"), column("a") answer 0, 1, 0 and leave the names as [a, b].
        return indexes.computeIfAbsent(name, n -> {
            names.add(n);
            return names.size() - 1;
        });
    }

    public List<String> columnNames() {
        // The list itself is returned, and it grows as new columns are asked for.
        return names;
    }
}
