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

    public boolean isPartitioned() {
        return dimensions != null && !dimensions.isEmpty();
    }
}
