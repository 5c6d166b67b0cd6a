package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.SerializedDataset;

/**
 * Tells kinds of datasets apart by their settings.
 */
public class DatasetInspector {
    public static boolean isElasticSearch(SerializedDataset sd) {
        return "ElasticSearch".equals(sd.type);
    }
}
