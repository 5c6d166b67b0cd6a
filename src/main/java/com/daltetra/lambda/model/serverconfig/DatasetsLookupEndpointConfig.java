/*
 * An ordered list of lookups, each a PredictionFeaturesLeftJoinMapping, starting empty.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * An endpoint that looks up rows of datasets (the package's dataset resources) by key.
 */
public class DatasetsLookupEndpointConfig extends LambdaEndpointConfig {
    public List<PredictionFeaturesLeftJoinMapping> lookups = new ArrayList<>();
}
