/*
 * Holds tables in memory column by column, with the row count kept separately, and pairs a table
 * with the name of the dataset it came from.
 */
package com.daltetra.dip.shaker.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data of an analysis held in memory, by column. No preparation step of an analysis is applied here: its table is
 * the sample of the input dataset.
 */
public class MemScriptRunner {
    /** The rows of a table, by column name (values as text, null for none). */
    public static class MemTable {
        /**
         * Columns keep their insertion order, so column names and row values line up.
         */
        public final Map<String, List<String>> columns = new LinkedHashMap<>();
        /**
         * Must not exceed the length of any column list, because rows() reads index nbRows-1 of
         * every column.
         */
        public int nbRows;

        public List<String> columnNames() {
            return new ArrayList<>(columns.keySet());
        }

        /** The rows, as lists of values in the order of {@link #columnNames()}. */
        public List<List<String>> rows() {
            // Builds a fresh copy on each call by turning columns into rows. For example, columns
            // a=[1,2] and b=[3,4] with nbRows 2 give [[1,3],[2,4]].
            List<List<String>> ret = new ArrayList<>();
            for (int i = 0; i < nbRows; i++) {
                List<String> row = new ArrayList<>();
                for (List<String> col : columns.values()) row.add(col.get(i));
                ret.add(row);
            }
            return ret;
        }
    }

    /** A table and what was done to make it. */
    public static class TableWithReport {
        public MemTable table = new MemTable();
        public String datasetFullName;
    }
}
