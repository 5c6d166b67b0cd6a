/*
 * Adds in-memory sampling settings to the partition choice. The defaults take the first 10000
 * rows, a ratio of 1 keeps every row, and a null seed leaves the draw unseeded.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.server.datasets.DatasetReadAPIUtils.SamplingParam;

/**
 * Which rows of a dataset to take in memory: the partitions, then all the rows (FULL), the first
 * maxRecords (HEAD_SEQUENTIAL), or each row with probability ratio (RANDOM_FIXED_RATIO, seeded when
 * seed is given), at most maxRecords.
 */
public class DatasetSelectionToMemTable extends DatasetSelection {
    public SamplingParam.Method samplingMethod = SamplingParam.Method.HEAD_SEQUENTIAL;
    public long maxRecords = 10000;
    public double ratio = 1;
    public Long seed;
}
