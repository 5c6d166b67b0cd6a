/*
 * Plain settings object read when a drift between two samples is computed; its fields are set
 * directly.
 */
package com.daltetra.dip.mec.drift;

import java.util.List;

/**
 * How to compute a drift: the columns to compare (null or empty: every column the two samples share) and the
 * confidence level above which a column's difference counts as a drift.
 */
public class DriftParams {
    public List<String> columns;
    public double confidenceLevel = 0.95;
}
