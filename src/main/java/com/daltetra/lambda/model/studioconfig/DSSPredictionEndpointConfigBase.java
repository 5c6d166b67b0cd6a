package com.daltetra.lambda.model.studioconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * An endpoint that predicts, with features optionally enriched from datasets before scoring.
 */
public abstract class DSSPredictionEndpointConfigBase extends DSSLambdaEndpointConfig {
    public List<DSSPredictionFeaturesLeftJoinMapping> enrichMapping = new ArrayList<>();
    public boolean returnPostEnrichData;
    public boolean auditPostEnrichData;
}
