package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

/**
 * A dataset's settings, stored as {@code config/projects/<KEY>/datasets/<name>.json}.
 */
public class SerializedDataset {
    public String projectKey;
    public String name;
    public String type;
    public boolean managed;
    /** Where the data is: the connection and, for files, the path in it. */
    public JsonObject params = new JsonObject();
    public JsonObject schema = new JsonObject();
    public List<String> tags = new ArrayList<>();
    public DataQualityRuleSet dataQualityRules;

    /** The data-quality rules of the dataset; {@code monitor} puts the dataset in the project's monitoring. */
    public static class DataQualityRuleSet {
        public boolean enabled = true;
        public boolean monitor;
        public List<JsonObject> rules = new ArrayList<>();
    }

    public String getId() {
        return name;
    }

    public DataQualityRuleSet getDataQualityRuleSet() {
        return dataQualityRules;
    }
}
