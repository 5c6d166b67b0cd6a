/*
 * Plain holder for one computed drift, filled field by field: one ColumnDrift per compared column,
 * then the counts and the score that sum them up.
 */
package com.daltetra.dip.mec.drift;

import java.util.ArrayList;
import java.util.List;

/**
 * The drift between the sample of an evaluation and that of its reference: per column, the test run and its
 * outcome; overall, the share of the columns that drifted ({@code driftScore}, 0 to 1).
 */
public class DriftResult {
    public enum ColumnType { NUMERIC, CATEGORICAL }

    public static class ColumnDrift {
        public String column;
        public ColumnType type;
        /** KOLMOGOROV_SMIRNOV for numeric columns, CHI_SQUARE for categorical ones. */
        public String test;
        public double statistic;
        public double pValue;
        public boolean drifted;
    }

    public String referenceId;
    public String currentId;
    public int referenceSampleSize;
    public int currentSampleSize;
    public double confidenceLevel;
    public List<ColumnDrift> columns = new ArrayList<>();
    /**
     * The number of entries in columns whose drifted flag is set; driftScore is this count over
     * the number of columns, e.g. 2 of 8 gives 0.25.
     */
    public int driftedColumns;
    public double driftScore;
    public boolean drifted;
}
