/*
 * A collection item for one dataset. Both constructors set type to DATASET, the value registerJSON
 * maps back to this class when JSON is read, and reference is the key the item is matched by.
 */
package com.daltetra.dip.datacollections;

/**
 * A dataset of a project, as an item of a data collection.
 */
public class DataCollectionDataset extends AbstractDataCollectionItem {
    public AbstractDataCollectionItemRef.DatasetRef reference;

    public DataCollectionDataset() {
        type = AbstractDataCollectionItemRef.DatasetRef.TYPE;
    }

    public DataCollectionDataset(String projectKey, String datasetName) {
        this();
        this.reference = new AbstractDataCollectionItemRef.DatasetRef(projectKey, datasetName);
    }

    @Override
    public AbstractDataCollectionItemRef getRef() {
        return reference;
    }
}
