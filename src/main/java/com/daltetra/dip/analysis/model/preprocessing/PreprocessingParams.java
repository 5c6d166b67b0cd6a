/*
 * Keyed by column name, in insertion order, each entry giving that column's handling; the map
 * starts empty.
 */
package com.daltetra.dip.analysis.model.preprocessing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The handling of the columns of an ML task, by column name.
 */
public class PreprocessingParams {
    public Map<String, FeaturePreprocessingParams> per_feature = new LinkedHashMap<>();
}
