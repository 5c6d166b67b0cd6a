/*
 * Holds HiveTableImportCandidate, the carrier that is filled from a metastore table and then
 * written into a dataset.
 */
package com.daltetra.dip.hive.massimport;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.coremodel.Schema;

/**
 * What it takes to import Hive tables as datasets.
 */
public class HiveImportabilityChecker {
    /** A table of a Hive database, to become the dataset of that name: its columns and partition keys. */
    public static class HiveTableImportCandidate {
        public String datasetName;
        public String databaseName;
        public String table;
        /**
         * Schema and key list start empty so readers can append to them.
         */
        public Schema schema = new Schema();
        public List<String> partitionKeys = new ArrayList<>();
    }
}
