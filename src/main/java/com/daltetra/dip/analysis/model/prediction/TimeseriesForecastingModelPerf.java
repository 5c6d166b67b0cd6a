/*
 * Pairs the overall metric values, keyed by metric name in insertion order, with the per-series
 * metrics; both start empty rather than null.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The performance of a forecasting model: its overall metrics and those per time series.
 */
public class TimeseriesForecastingModelPerf {
    public Map<String, Double> metrics = new LinkedHashMap<>();
    public PerTimeSeriesMetrics perTimeseriesMetrics = new PerTimeSeriesMetrics();
}
