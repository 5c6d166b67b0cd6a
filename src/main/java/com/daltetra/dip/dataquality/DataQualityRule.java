package com.daltetra.dip.dataquality;

import com.google.gson.JsonObject;

/**
 * A data-quality rule of a dataset; {@code autoRun} runs it each time the dataset is built.
 */
public class DataQualityRule {
    public String id;
    public String type;
    public String displayName;
    public boolean enabled = true;
    public boolean autoRun;
    public JsonObject params = new JsonObject();
}
