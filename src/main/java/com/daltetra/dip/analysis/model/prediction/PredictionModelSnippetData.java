/*
 * Plain data holder for a model summary. sessionDate is a primitive long, so it reads 0 when
 * unset, and userMeta may be any JSON element, not only an object.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.ml.SMVersionHeader;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The short form of a prediction model: algorithm, state, when it was trained, its metrics and name.
 */
public class PredictionModelSnippetData {
    public String fullModelId;
    public String algorithm;
    public String state;
    public long sessionDate;
    public SMVersionHeader.TrainInfo trainInfo;
    public JsonObject metrics;
    public JsonElement userMeta;
}
