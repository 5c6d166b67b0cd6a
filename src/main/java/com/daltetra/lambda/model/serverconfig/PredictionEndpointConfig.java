package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.dao.SavedModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An endpoint that scores with a bundled saved model version ({@code models/<modelId>/} of the package).
 */
public class PredictionEndpointConfig extends LambdaEndpointConfig {
    public String modelId;
    public SavedModel.SavedModelType savedModelType;
    public List<PredictionFeaturesLeftJoinMapping> enrichMapping = new ArrayList<>();
    public boolean returnPostEnrichData;
    public boolean auditPostEnrichData;
    public boolean computePropensity;
    public JsonObject individualExplanationParams;
    public boolean outputExplanations;
    public boolean useJava;
    public String mlFlowOutputStyle;
}
