/*
 * Reads a dataset's explore settings from the project's stored JSON object in the current thread's
 * transaction, falling back to a fresh default object so callers never receive null.
 */
package com.daltetra.dip.server.services;

import org.springframework.stereotype.Service;

import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.transactions.TransactionContext;

/**
 * The explore settings of datasets, read in the thread's transaction.
 */
@Service
public class ExploresService {
    /** The dataset's explore settings, empty when none were saved. */
    public DatasetExploreSettings get(String projectKey, String datasetName) {
        DatasetExploreSettings s = TransactionContext.retrieve().readObjectUnsafe("projects/" + projectKey + "/explore/" + datasetName + ".json", DatasetExploreSettings.class);
        return s == null ? new DatasetExploreSettings() : s;
    }
}
