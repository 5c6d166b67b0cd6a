/*
 * Adds a partitioned flag to the inherited core settings; it is false unless set and is read
 * through isPartitioned.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;

/**
 * How a trained prediction model is run; a partitioned model has one model per partition.
 */
public class ResolvedPredictionCoreParams extends ResolvedCoreParams {
    public boolean partitioned;

    public boolean isPartitioned() {
        return partitioned;
    }
}
