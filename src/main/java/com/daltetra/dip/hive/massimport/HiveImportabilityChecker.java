package com.daltetra.dip.hive.massimport;

/**
 * What it takes to import Hive tables as datasets.
 */
public class HiveImportabilityChecker {
    /** A table of a Hive database, to become the dataset of that name. */
    public static class HiveTableImportCandidate {
        public String datasetName;
        public String databaseName;
        public String table;
    }
}
