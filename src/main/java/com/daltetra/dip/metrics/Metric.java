/*
 * Describes one metric; of builds it and derives both its id and its display name from the type,
 * the aggregate and an optional column.
 */
package com.daltetra.dip.metrics;

/**
 * One metric a probe gives: {@code records:COUNT_RECORDS}, {@code basic:COUNT_COLUMNS}, or
 * {@code col_stats:<AGGREGATE>:<column>}.
 */
public class Metric {
    public String id;
    public String type;
    public String name;
    public String column;
    public String aggregate;
    public String dataType;

    public String getId() {
        return id;
    }

    /**
     * Example: of("col_stats", "MAX", "price", "DOUBLE") gives id col_stats:MAX:price and name
     * "MAX of price"; with a null column, of("records", "COUNT_RECORDS", null, "BIGINT") gives id
     * records:COUNT_RECORDS and name COUNT_RECORDS.
     */
    static Metric of(String type, String aggregate, String column, String dataType) {
        Metric m = new Metric();
        m.type = type;
        m.aggregate = aggregate;
        m.column = column;
        m.dataType = dataType;
        m.id = type + ":" + aggregate + (column == null ? "" : ":" + column);
        m.name = column == null ? aggregate : aggregate + " of " + column;
        return m;
    }
}
