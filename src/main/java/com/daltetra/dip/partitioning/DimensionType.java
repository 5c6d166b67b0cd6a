/*
 * The two kinds that Dimension.getDimensionType derives from a dimension's type string.
 */
package com.daltetra.dip.partitioning;

/**
 * The kind of a partitioning dimension: discrete values, or a time period.
 */
public enum DimensionType {
    VALUE,
    TIME
}
