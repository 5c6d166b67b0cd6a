/*
 * Classifies a serialized dataset by exact, case-sensitive comparison of its type string with
 * fixed names, so "hdfs" matches nothing. Putting the literal first in equals makes a null type
 * answer false instead of throwing.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.SerializedDataset;

/**
 * Tells kinds of datasets apart by their settings.
 */
public class DatasetInspector {
    /** Whether the dataset's files can be a Hive table: datasets of HDFS. */
    public static boolean canHiveTable(SerializedDataset sd) {
        return "HDFS".equals(sd.type);
    }

    public static boolean isElasticSearch(SerializedDataset sd) {
        return "ElasticSearch".equals(sd.type);
    }

    /** A table of an SQL database (PostgreSQL, MariaDB). */
    public static boolean isSQLTable(SerializedDataset sd) {
        return "PostgreSQL".equals(sd.type) || "MariaDB".equals(sd.type);
    }

    /** A table format on files (Iceberg), whose table an Iceberg catalog names. */
    public static boolean isFSBasedTabular(SerializedDataset sd) {
        return "Iceberg".equals(sd.type);
    }
}
