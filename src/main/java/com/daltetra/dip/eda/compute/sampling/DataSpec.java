/*
 * Holds what a worksheet reads: a dataset smart name resolved against the worksheet's project, and
 * the sampling parameters SamplesService applies.
 */
package com.daltetra.dip.eda.compute.sampling;

import com.daltetra.dip.server.datasets.DatasetReadAPIUtils.SamplingParam;

/**
 * The data a worksheet works on: a dataset (by its smart name in the worksheet's project) and
 * how its rows are sampled.
 */
public class DataSpec {
    public String inputDatasetSmartName;
    public SamplingParam sampling = new SamplingParam();
}
