package com.daltetra.lambda.model.studioconfig;

import com.google.gson.JsonObject;

/**
 * An endpoint that scores with the active version of a saved model of the flow.
 */
public class DSSPredictionEndpointConfig extends DSSPredictionEndpointConfigBase {
    public String modelRef;
    public boolean useJava;
    public boolean computePropensity;
    public boolean outputExplanations;
    public JsonObject individualExplanationParams;
    public String mlFlowOutputStyle;
}
