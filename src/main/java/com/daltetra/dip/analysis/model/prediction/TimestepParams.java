/*
 * Defaults to a step of one DAY when nothing else is set.
 */
package com.daltetra.dip.analysis.model.prediction;

/**
 * The time step of a time series: a unit and how many of them.
 */
public class TimestepParams {
    public String timeunit = "DAY";
    public int numberOfTimeunits = 1;
}
