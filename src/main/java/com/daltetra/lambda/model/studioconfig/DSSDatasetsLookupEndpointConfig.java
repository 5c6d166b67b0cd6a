/*
 * Holds its lookups, in order, as DSSPredictionFeaturesLeftJoinMapping items, starting empty.
 */
package com.daltetra.lambda.model.studioconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * An endpoint that looks up rows of datasets by key.
 */
public class DSSDatasetsLookupEndpointConfig extends DSSLambdaEndpointConfig {
    public List<DSSPredictionFeaturesLeftJoinMapping> lookups = new ArrayList<>();
}
