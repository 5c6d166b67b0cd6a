/*
 * Maps each time series key, in insertion order, to three lists: times, actual values and
 * forecasts.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The forecasts a model made on its evaluation horizon, per time series.
 */
public class TimeseriesEvaluationForecasts {
    public Map<String, Forecasts> perTimeseries = new LinkedHashMap<>();

    /**
     * The three lists start empty, and nothing here keeps them the same length.
     */
    public static class Forecasts {
        public List<String> time = new ArrayList<>();
        public List<Double> groundTruth = new ArrayList<>();
        public List<Double> forecast = new ArrayList<>();
    }
}
