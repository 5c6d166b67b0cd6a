package com.daltetra.dip.dao;

import com.google.gson.JsonObject;

/**
 * A saved model's settings, stored as {@code config/projects/<KEY>/saved_models/<id>.json}.
 */
public class SavedModel {
    public String projectKey;
    public String id;
    public String name;
    public String type;
    public JsonObject params = new JsonObject();
    /** The version used to score, one of the folders under {@code saved_models/<KEY>/<id>/versions/} of the data directory. */
    public String activeVersion;
    /** What kind of model it is: taskType, predictionType, target, backendType. */
    public JsonObject miniTask = new JsonObject();
}
