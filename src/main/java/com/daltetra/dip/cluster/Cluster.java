package com.daltetra.dip.cluster;

/**
 * A cluster the platform runs work on.
 */
public class Cluster {
    /** The kinds of clusters. */
    public enum ClusterArchitecture { HADOOP }

    public SparkSettings sparkSettings = new SparkSettings();

    public SparkSettings getSparkSettings() {
        return sparkSettings;
    }
}
