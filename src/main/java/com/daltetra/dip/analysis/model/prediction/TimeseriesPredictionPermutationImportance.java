/*
 * Names the metric used and maps each feature name to its importance value, in insertion order.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How much a forecasting model's metric worsens when each feature's values are shuffled.
 */
public class TimeseriesPredictionPermutationImportance {
    public String metric;
    public Map<String, Double> importance = new LinkedHashMap<>();
}
