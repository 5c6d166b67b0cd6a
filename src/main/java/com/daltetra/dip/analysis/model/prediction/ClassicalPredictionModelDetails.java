/*
 * makeModelDetails builds this class but never sets headTaskCMW, so it stays null there.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.google.gson.JsonObject;

/**
 * The details of a prediction model that is not a time-series one, with the cost matrix weights of the task it
 * belongs to now.
 */
public class ClassicalPredictionModelDetails extends PredictionModelDetails {
    public JsonObject headTaskCMW;
}
