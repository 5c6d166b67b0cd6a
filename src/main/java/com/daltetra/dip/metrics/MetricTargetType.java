/*
 * Enum naming the kind of object that a stored metric value belongs to.
 */
package com.daltetra.dip.metrics;

/**
 * The kind of object metrics are computed on; stored with each metric value.
 */
public enum MetricTargetType {
    DATASET,
    MANAGED_FOLDER,
    SAVED_MODEL,
    MODEL_EVALUATION_STORE
}
