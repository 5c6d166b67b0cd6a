/*
 * Holds one query run as plain public fields, filled in place by LimitedTo200QueryExecutor.
 */
package com.daltetra.dip.queries;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a query returned, with its column names and types, as strings; {@code hasMoreRows} when
 * rows were left out by the limit.
 */
public class QueryRunResult {
    public static class ResultColumn {
        public String name;
        public String type;
    }

    public String query;
    public List<ResultColumn> columns = new ArrayList<>();
    /**
     * Each row holds one string per column, in the order of columns; a SQL NULL is kept as null.
     */
    public List<List<String>> rows = new ArrayList<>();
    public boolean hasMoreRows;
}
