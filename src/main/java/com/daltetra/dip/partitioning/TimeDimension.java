/*
 * Holds the Period values whose lower-case names become the type string of a time dimension.
 */
package com.daltetra.dip.partitioning;

/**
 * A partitioning dimension by time.
 */
public class TimeDimension {
    public enum Period {
        YEAR,
        MONTH,
        DAY,
        HOUR
    }
}
