/*
 * Lists the dimensions of a dataset's partitioning and answers lookups on them in list order. The
 * list is a public mutable field that callers may fill, replace or even set to null; isPartitioned
 * treats null the same as an empty list. The other accessors read the list directly.
 * createTimePartitioningScheme builds the one-dimension case for time.
 */
package com.daltetra.dip.partitioning;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * How a dataset is split into partitions: one dimension per partitioning column (none: not partitioned).
 */
public class PartitioningScheme {
    public List<Dimension> dimensions = new ArrayList<>();

    /** One time dimension {@code time} of the period (its type is the period, in lower case). */
    public static PartitioningScheme createTimePartitioningScheme(TimeDimension.Period period) {
        PartitioningScheme ps = new PartitioningScheme();
        Dimension d = new Dimension();
        d.name = "time";
        // The period's name in lower case becomes the type, so MONTH gives "month", which
        // Dimension maps to TIME because it is not "value".
        d.type = period.name().toLowerCase();
        ps.dimensions.add(d);
        return ps;
    }

    public boolean isPartitioned() {
        return dimensions != null && !dimensions.isEmpty();
    }

    public List<String> getDimensionNames() {
        return dimensions.stream().map(Dimension::getName).collect(Collectors.toList());
    }

    /** The types of the dimensions, in their order. */
    public List<DimensionType> getDimensionTypes() {
        return dimensions.stream().map(Dimension::getDimensionType).collect(Collectors.toList());
    }

    /** The dimension of that name; null if there is none. */
    public Dimension getDimension(String name) {
        // If two dimensions share a name, the first one wins; a null name argument throws
        // NullPointerException.
        return dimensions.stream().filter(d -> name.equals(d.name)).findFirst().orElse(null);
    }
}
