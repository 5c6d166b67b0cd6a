package com.daltetra.dip.hive.massimport;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.coremodel.Schema;

public class HiveImportabilityChecker {
    /** A Hive table as a dataset would take it: its columns and partition keys. */
    public static class HiveTableImportCandidate {
        public String database;
        public String table;
        public Schema schema = new Schema();
        public List<String> partitionKeys = new ArrayList<>();
    }
}
