package com.daltetra.lambda.model.studioconfig;

import com.daltetra.lambda.model.serverconfig.DatasetResource;
import com.daltetra.lambda.model.serverconfig.PredictionFeaturesLeftJoinMapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A lookup in a dataset of the project (or a shared one, by smart name), and how the dataset goes into
 * the package.
 */
public class DSSPredictionFeaturesLeftJoinMapping {
    public String datasetRef;
    public DatasetResource.PackagingType packagingType = DatasetResource.PackagingType.BUNDLED_TOCONNECTION;
    public List<PredictionFeaturesLeftJoinMapping.LookupKey> on = new ArrayList<>();
    public Map<String, String> columnsMapping = new LinkedHashMap<>();
    public PredictionFeaturesLeftJoinMapping.MissingLookupKeyBehavior missingLookupKeyBehavior = PredictionFeaturesLeftJoinMapping.MissingLookupKeyBehavior.NULL;
    public PredictionFeaturesLeftJoinMapping.NotFoundBehavior notFoundBehavior = PredictionFeaturesLeftJoinMapping.NotFoundBehavior.NULL;
    public PredictionFeaturesLeftJoinMapping.MultiMatchBehavior multiMatchBehavior = PredictionFeaturesLeftJoinMapping.MultiMatchBehavior.KEEP_FIRST;

    @Override
    public String toString() {
        return "mapping of " + datasetRef + " (" + packagingType + ")";
    }
}
