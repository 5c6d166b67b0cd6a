/*
 * Holds only the fixed type name of the metrics dataset, exposed through the shared META constant
 * for code that matches datasets by type.
 */
package com.daltetra.dip.datasets.jobsdb;

/**
 * The metrics dataset: the metrics and checks of flow objects, read from the jobs database.
 */
public class JobsdbDatasetHandler {
    public static final Meta META = new Meta("JobsDB");

    /** The dataset type this handler reads. */
    public static class Meta {
        private final String type;

        Meta(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
