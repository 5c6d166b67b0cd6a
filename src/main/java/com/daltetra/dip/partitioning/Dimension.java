/*
 * Holds the name and the type string of a dimension. getDimensionType maps only the exact string
 * "value" to VALUE; every other string, including null or a period such as "month", maps to TIME.
 */
package com.daltetra.dip.partitioning;

/**
 * A dimension of a partitioning: its name, and {@code value} or the time period (in lower case) of a time dimension.
 */
public class Dimension {
    public String name;
    public String type = "value";

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public DimensionType getDimensionType() {
        return "value".equals(type) ? DimensionType.VALUE : DimensionType.TIME;
    }
}
