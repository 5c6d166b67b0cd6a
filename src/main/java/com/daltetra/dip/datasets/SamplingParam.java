package com.daltetra.dip.datasets;

import com.daltetra.dip.server.datasets.DatasetReadAPIUtils;

/**
 * Which rows of a dataset a computation takes (all, the first {@code maxRecords}, or a random ratio).
 */
public class SamplingParam extends DatasetReadAPIUtils.SamplingParam {
}
