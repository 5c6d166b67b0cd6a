/*
 * Decides whether one row of a sample passes a filter. Each element finds its column's index in
 * the given names and reads the row's value there. The row is rejected at the first element it
 * fails, so the names must be in the same order as the row array.
 */
package com.daltetra.dip.shaker.filter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.utils.ErrorContext;

/**
 * A filter on the rows of a sample: a row passes if it passes every element. An element keeps the
 * rows whose value in its column is one of its values, and (if given) contains its text, case
 * ignored.
 */
public class FilterRequest {
    /**
     * A null values or null contains adds no test on that side. An empty values list keeps no row
     * at all.
     */
    public static class FilterElement {
        public String column;
        public List<String> values;
        public String contains;
    }

    public List<FilterElement> elements = new ArrayList<>();

    /** Whether the row passes; fails (bad argument) on a column the rows do not have. */
    public boolean test(List<String> columns, String[] row) {
        // A null element list lets every row pass.
        for (FilterElement e : elements == null ? List.<FilterElement>of() : elements) {
            int i = columns.indexOf(e.column);
            if (i < 0) throw ErrorContext.iaef("Unknown column '%s' in filter (columns: %s)", e.column, columns);
            // A null cell is compared as empty text, so a values list containing "" keeps such
            // rows; e.g. values ["Paris"] with contains "ar" keeps "Paris" and drops "Rome".
            String v = StringUtils.defaultString(row[i]);
            if (e.values != null && !e.values.contains(v)) return false;
            if (e.contains != null && !v.toLowerCase().contains(e.contains.toLowerCase())) return false;
        }
        return true;
    }
}
