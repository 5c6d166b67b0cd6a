/*
 * Maps each time series key, in insertion order, to its own map of metric name to value.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The metrics of a forecasting model, per time series (by its identifiers' values).
 */
public class PerTimeSeriesMetrics {
    public Map<String, Map<String, Double>> perTimeseries = new LinkedHashMap<>();
}
