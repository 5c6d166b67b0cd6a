package com.daltetra.dip.analysis.model.prediction;

import com.google.gson.JsonObject;

/**
 * What the folder of a trained prediction model holds: training info, the settings it was trained with, the fitted
 * model, its metrics and what users wrote of it.
 */
public class PredictionModelDetails {
    public String fullModelId;
    public JsonObject trainInfo;
    public JsonObject userMeta;
    public JsonObject task;
    public JsonObject model;
    public JsonObject perf;
}
