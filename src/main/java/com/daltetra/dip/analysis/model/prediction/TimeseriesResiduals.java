/*
 * Two lists, times as strings and residuals, both starting empty; nothing here keeps their lengths
 * equal.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.ArrayList;
import java.util.List;

/**
 * The residuals of a forecasting model on one time series.
 */
public class TimeseriesResiduals {
    public List<String> time = new ArrayList<>();
    public List<Double> residuals = new ArrayList<>();
}
