/*
 * The R counterpart of the Python custom prediction endpoint. It adds the function name to call,
 * the argument-passing flag and a list of managed folders instead of a single one.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A prediction endpoint whose model is R code ({@code endpoint-<id>/code.R}).
 */
public class CustomRPredictionEndpointConfig extends LambdaEndpointConfig {
    public String modelType;
    public String userFunctionName;
    public boolean passArgumentsAsList;
    public List<String> managedFolderRefs = new ArrayList<>();
    public List<PredictionFeaturesLeftJoinMapping> enrichMapping = new ArrayList<>();
    public boolean returnPostEnrichData;
    public boolean auditPostEnrichData;
    public String envName;
}
