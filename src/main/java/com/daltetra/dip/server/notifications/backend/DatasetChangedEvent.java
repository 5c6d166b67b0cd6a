/*
 * Publishes a dataset change under the name dataset-change. Listeners get the dataset's location
 * as an AnyLoc in fullDatasetName, a public field that can be reassigned.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.util.AnyLoc;

/**
 * The data or settings of a dataset changed (a build, a write, a schema change).
 */
public class DatasetChangedEvent extends BackendEvent {
    public AnyLoc fullDatasetName;

    public DatasetChangedEvent(AnyLoc fullDatasetName) {
        super("dataset-change");
        this.fullDatasetName = fullDatasetName;
    }
}
