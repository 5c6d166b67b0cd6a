/*
 * Static helpers that turn the read API's text query parameters into a FormatDef, a column list
 * and a SamplingParam, each with a default when the parameter is blank.
 * DatasetStreamingRequestSettings carries the same choices for a JSON body, and its field defaults
 * match what blank parameters give. Malformed input becomes an argument error that carries the
 * parser's message.
 */
package com.daltetra.dip.server.datasets;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/**
 * The choices of a data read, as the API takes them: in query parameters (text, JSON for the
 * objects) or in one JSON body.
 */
public class DatasetReadAPIUtils {
    /** Which rows: all (FULL), the first maxRecords (HEAD_SEQUENTIAL), or each with probability ratio (RANDOM_FIXED_RATIO, seeded when seed is given). */
    public static class SamplingParam {
        public enum Method { FULL, HEAD_SEQUENTIAL, RANDOM_FIXED_RATIO }

        public Method samplingMethod = Method.FULL;
        /**
         * These defaults, with FULL, are what a blank sampling parameter yields.
         */
        public long maxRecords = -1;
        public double ratio = 1;
        public Long seed;
    }

    /** The JSON body of a read: the same choices as the query parameters. */
    public static class DatasetStreamingRequestSettings {
        public String format = "json";
        public JsonObject formatParams = new JsonObject();
        public List<String> columns = new ArrayList<>();
        public String partitions = "";
        public String filterExpression = "";
        public SamplingParam sampling = new SamplingParam();
        /**
         * Has no default; it stays null when the body omits it.
         */
        public String readSessionId;
    }

    /** An output format of rows ({@code json}, {@code csv}, {@code tsv-excel-header}, {@code tsv-excel-noheader}) and its params. */
    public static class FormatDef {
        public final String format;
        public final JsonObject params;

        FormatDef(String format, JsonObject params) {
            this.format = format;
            this.params = params;
        }
    }

    /** The format, {@code json} when blank; 400 when unknown. */
    public static FormatDef getFormatDef(String format, JsonObject formatParams) {
        String fmt = StringUtils.defaultIfBlank(format, "json");
        // The check runs after blank has become "json" and is case-sensitive, so "CSV" is refused.
        if (!List.of("json", "csv", "tsv-excel-header", "tsv-excel-noheader").contains(fmt)) {
            throw ErrorContext.iaef("Unknown format '%s', expected json, csv, tsv-excel-header or tsv-excel-noheader", fmt);
        }
        // A null params object becomes an empty one, so a FormatDef never holds null params.
        return new FormatDef(fmt, formatParams == null ? new JsonObject() : formatParams);
    }

    /** A JSON object, or none when blank. */
    public static JsonObject formatParamsFromString(String s) {
        if (StringUtils.isBlank(s)) return new JsonObject();
        try {
            // Both parse failures caught below become the same argument error.
            return JSON.parse(s, JsonObject.class);
        } catch (JsonParseException | IllegalStateException e) {
            throw ErrorContext.iae("Malformed formatParams, a JSON object is expected: " + e.getMessage());
        }
    }

    /** Column names separated by commas; none (all columns) when blank. */
    public static List<String> columnsListFromString(String s) {
        List<String> ret = new ArrayList<>();
        // defaultString makes null into "", and split drops empty pieces; each kept piece is
        // trimmed. "a, ,b," gives [a, b] and " b " gives [b].
        for (String c : StringUtils.split(StringUtils.defaultString(s), ',')) {
            if (StringUtils.isNotBlank(c)) ret.add(c.trim());
        }
        return ret;
    }

    /** The JSON of a {@link SamplingParam}; FULL when blank. */
    public static SamplingParam samplingParamFromString(String s) {
        // Same result as a body without a sampling field: FULL, maxRecords -1, ratio 1, no seed.
        if (StringUtils.isBlank(s)) return new SamplingParam();
        try {
            SamplingParam p = JSON.parse(s, SamplingParam.class);
            // A null method is refused here, so a returned SamplingParam always has one.
            if (p.samplingMethod == null) throw ErrorContext.iae("Unknown samplingMethod, expected FULL, HEAD_SEQUENTIAL or RANDOM_FIXED_RATIO");
            return p;
        } catch (JsonParseException | IllegalStateException e) {
            throw ErrorContext.iae("Malformed sampling, a JSON object is expected: " + e.getMessage());
        }
    }
}
