/*
 * Indexes the collections by item once, so the collections holding a dataset are found with a map
 * lookup instead of a scan of every collection.
 */
package com.daltetra.dip.datacollections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All the data collections, and for each item the collections that hold it.
 */
public class DataCollectionsByItem {
    public List<DataCollection> allDataCollections = new ArrayList<>();
    public Map<AbstractDataCollectionItemRef, List<DataCollection>> byItem = new HashMap<>();

    public DataCollectionsByItem(List<DataCollection> dataCollections) {
        for (DataCollection dc : dataCollections) {
            allDataCollections.add(dc);
            for (AbstractDataCollectionItem item : dc.items) {
                List<DataCollection> holders = byItem.computeIfAbsent(item.getRef(), ref -> new ArrayList<>());
                // A collection that holds the same item twice is listed once for it.
                if (!holders.contains(dc)) holders.add(dc);
            }
        }
    }

    /** The collections that hold the dataset; empty if none does. */
    public List<DataCollection> getDataCollectionsOfDataset(String projectKey, String datasetName) {
        // The new ref equals stored ones with the same project key and id; when none matches, a
        // fresh empty list is returned, so changing it never touches the index.
        return byItem.getOrDefault(new AbstractDataCollectionItemRef.DatasetRef(projectKey, datasetName), new ArrayList<>());
    }
}
