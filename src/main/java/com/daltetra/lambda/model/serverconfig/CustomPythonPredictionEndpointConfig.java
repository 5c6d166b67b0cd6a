/*
 * Fields the API node reads for a Python custom prediction endpoint. A config built in code starts
 * with an empty enrichMapping, not null.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A prediction endpoint whose model is Python code ({@code endpoint-<id>/code.py}).
 */
public class CustomPythonPredictionEndpointConfig extends LambdaEndpointConfig {
    public String modelType;
    public String managedFolderRef;
    public List<PredictionFeaturesLeftJoinMapping> enrichMapping = new ArrayList<>();
    public boolean returnPostEnrichData;
    public boolean auditPostEnrichData;
    public String envName;
}
