package com.daltetra.dip.partitioning;

import java.util.ArrayList;
import java.util.List;

/**
 * How a dataset is split into partitions: one dimension per partitioning column (none: not partitioned).
 */
public class PartitioningScheme {
    public static class Dimension {
        public String name;
        public String type = "value";
    }

    public List<Dimension> dimensions = new ArrayList<>();

    /** One time dimension {@code time} of the period (its type is the period, in lower case). */
    public static PartitioningScheme createTimePartitioningScheme(TimeDimension.Period period) {
        PartitioningScheme ps = new PartitioningScheme();
        Dimension d = new Dimension();
        d.name = "time";
        d.type = period.name().toLowerCase();
        ps.dimensions.add(d);
        return ps;
    }

    public boolean isPartitioned() {
        return dimensions != null && !dimensions.isEmpty();
    }
}
