/*
 * Reports the saved explore charts of one dataset under dataset-charts-change. The project key,
 * dataset name and chart list sit in final fields that are read through getters.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.shaker.model.DatasetExploreSettings;

import java.util.List;

/**
 * The charts of a dataset's explore view were saved.
 */
public class DatasetChartsChangedEvent extends BackendEvent {
    private final String projectKey;
    private final String datasetName;
    private final List<DatasetExploreSettings.DatasetChart> charts;

    public DatasetChartsChangedEvent(String projectKey, String datasetName, List<DatasetExploreSettings.DatasetChart> charts) {
        super("dataset-charts-change");
        this.projectKey = projectKey;
        this.datasetName = datasetName;
        this.charts = charts;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getDatasetName() {
        return datasetName;
    }

    /**
     * Returns the same list object the constructor received, so changes made through it are
     * visible to every other holder of that list.
     */
    public List<DatasetExploreSettings.DatasetChart> getCharts() {
        return charts;
    }
}
