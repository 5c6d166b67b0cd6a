/*
 * Clustering settings. The constructor fixes taskType to CLUSTERING, which MLTask's JSON reading
 * maps back to this class.
 */
package com.daltetra.dip.analysis.model.clustering;

import com.daltetra.dip.analysis.model.MLTask;

/**
 * An ML task that groups rows in clusters.
 */
public class ClusteringMLTask extends MLTask {
    /** The metric models are ranked by (SILHOUETTE, INERTIA). */
    public String evaluationMetric;

    public ClusteringMLTask() {
        taskType = MLTaskType.CLUSTERING;
    }
}
