package com.daltetra.lambda.model.studioconfig;

import com.google.gson.JsonElement;

/**
 * An endpoint that scores with the active version of a saved model of the flow.
 */
public class DSSPredictionEndpointConfig extends DSSPredictionEndpointConfigBase {
    public String modelRef;
    public boolean useJava;
    public boolean computePropensity;
    public boolean outputExplanations;
    public JsonElement individualExplanationParams;
    public String mlFlowOutputStyle;
}
