/*
 * Data holder for a trained model's folder content, mostly raw JSON objects. It adds three
 * score-compatibility entries, each starting as a fresh incompatible entry with no reason.
 */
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
    /** Whether an API node can score the model at all, with its Python scoring, and with Java scoring. */
    public ScoreCompatibility apiNodeScoreCompatibility = new ScoreCompatibility();
    public ScoreCompatibility pythonApiNodeScoreCompatibility = new ScoreCompatibility();
    public ScoreCompatibility javaScoreCompatibility = new ScoreCompatibility();

    /** Whether a way of scoring works for the model, and why not when it does not. */
    public static class ScoreCompatibility {
        public boolean compatible;
        public String reason;

        /**
         * Drops the reason whenever compatible is true, so a compatible entry always has a null
         * reason; e.g. of(true, "x") keeps no reason while of(false, "x") keeps "x".
         */
        public static ScoreCompatibility of(boolean compatible, String reason) {
            ScoreCompatibility c = new ScoreCompatibility();
            c.compatible = compatible;
            c.reason = compatible ? null : reason;
            return c;
        }
    }
}
