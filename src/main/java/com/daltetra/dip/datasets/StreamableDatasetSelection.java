/*
 * Wraps one SamplingParam and offers factories for a whole read, a 10000-row head, or a
 * caller-built sampling; UniversalSingleThreadPusher reads its method, maxRecords, ratio and seed.
 */
package com.daltetra.dip.datasets;

/**
 * Which rows of a dataset a reader streams, as a sampling.
 */
public class StreamableDatasetSelection {
    public SamplingParam samplingParam = new SamplingParam();

    /** All the rows. */
    public static StreamableDatasetSelection full() {
        StreamableDatasetSelection ret = new StreamableDatasetSelection();
        ret.samplingParam.samplingMethod = SamplingParam.Method.FULL;
        return ret;
    }

    /** The first 10,000 rows. */
    public static StreamableDatasetSelection head10K() {
        StreamableDatasetSelection ret = new StreamableDatasetSelection();
        ret.samplingParam.samplingMethod = SamplingParam.Method.HEAD_SEQUENTIAL;
        ret.samplingParam.maxRecords = 10000;
        return ret;
    }

    public static StreamableDatasetSelection fromSamplingParam(SamplingParam samplingParam) {
        StreamableDatasetSelection ret = new StreamableDatasetSelection();
        // The given object is stored, not copied, so later changes to it alter this selection too.
        ret.samplingParam = samplingParam;
        return ret;
    }
}
