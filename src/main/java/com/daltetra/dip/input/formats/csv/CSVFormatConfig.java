/*
 * Holds CSV settings as public fields whose defaults are a comma separator, double-quote quoting,
 * backslash escaping, utf8, a header row, excel style and no compression.
 */
package com.daltetra.dip.input.formats.csv;

/**
 * How a CSV file is written: separator, quoting, charset and header line.
 */
public class CSVFormatConfig {
    public String separator = ",";
    public String quoteChar = "\"";
    public String escapeChar = "\\";
    public String charset = "utf8";
    public boolean parseHeaderRow = true;
    public String style = "excel";
    /** The files are gzipped. */
    public boolean compress;

    /** Tab-separated, Excel-style quoting: the format of the files the datasets write. */
    public static CSVFormatConfig getStandardTabExcelFormat() {
        CSVFormatConfig c = new CSVFormatConfig();
        c.separator = "\t";
        // The standard format keeps every other default; only the separator becomes a tab and the
        // escape character is cleared.
        c.escapeChar = "";
        return c;
    }
}
