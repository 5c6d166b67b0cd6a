/*
 * Streams a dataset's rows into an HTTP response. The request options are validated and defaulted,
 * and a row reader is opened over the chosen partitions. Each row is then filtered, optionally
 * sampled, projected onto the wanted columns and handed to a format-specific RowOutput built by
 * output(). Because headers and status go out before the body, an error mid-stream cannot change
 * the response. A caller that passes a read session id therefore gets the outcome recorded in a
 * bounded map shared by all requests, which verifyRead consults later.
 */
package com.daltetra.dip.server.services;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.RowFilter;
import com.daltetra.dip.datasets.fs.CSVFiles;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils.SamplingParam;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;

/**
 * Streams the rows of a dataset into an HTTP response, in a format: {@code json} (an array of row
 * arrays), {@code csv} (formatParams: {@code separator}, {@code header}), {@code tsv-excel-header},
 * {@code tsv-excel-noheader}. Runs outside any transaction. As the status is sent before the rows, a
 * read that names a read session can be checked afterwards with {@link #verifyRead}.
 */
@Service
public class DatasetStreamService {
    static DKULogger logger = DKULogger.getLogger("dku.datasets.stream");
    /**
     * Bounds the session map. With insertion order, the 1001st recorded read evicts the oldest,
     * and verifyRead then reports that evicted one as unknown.
     */
    private static final int MAX_SESSIONS = 1000;

    /** How each named read ended: null when it completed, else its error; the oldest are forgotten. */
    private final Map<String, String> sessions = java.util.Collections.synchronizedMap(new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // LinkedHashMap calls this after each insertion; returning true drops the eldest
            // entry, so the size stays at MAX_SESSIONS.
            return size() > MAX_SESSIONS;
        }
    });

    public void doStream(HttpServletResponse resp, AuthCtx authCtx, Dataset dataset, String format, JsonObject formatParams, List<String> columns,
                         String partitions, String filterExpression, SamplingParam sampling, String readSessionId) throws Exception {
        // A blank or null format means json. Any other name is rejected before the response is
        // touched, so the error can still be reported normally.
        String fmt = StringUtils.defaultIfBlank(format, "json");
        if (!List.of("json", "csv", "tsv-excel-header", "tsv-excel-noheader").contains(fmt)) {
            throw ErrorContext.iaef("Unknown format '%s', expected json, csv, tsv-excel-header or tsv-excel-noheader", fmt);
        }
        JsonObject fp = formatParams == null ? new JsonObject() : formatParams;
        SamplingParam sp = sampling == null ? new SamplingParam() : sampling;
        List<Partition> selected = StringUtils.isBlank(partitions) ? null : PartitionFactory.fromPartitionSpec(dataset.partitioning, partitions);

        long rows = 0;
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset); DatasetHandler.RowReader reader = dh.read(selected)) {
            List<String> all = reader.columns();
            // A null or empty column list selects every column, in the reader's order.
            List<String> wanted = columns == null || columns.isEmpty() ? all : columns;
            int[] indices = new int[wanted.size()];
            for (int i = 0; i < indices.length; i++) {
                // indices maps each output position to its position in the reader's row; for
                // example, wanted [b] over reader columns [a, b, c] gives [1]. An unknown name
                // fails before any output is written.
                indices[i] = all.indexOf(wanted.get(i));
                if (indices[i] < 0) throw ErrorContext.iaef("Unknown column '%s' (columns: %s)", wanted.get(i), all);
            }
            // The filter is parsed against all reader columns, not the projected ones, because it
            // is tested on the full row.
            RowFilter filter = StringUtils.isBlank(filterExpression) ? null : RowFilter.parse(filterExpression, all);
            // A seed makes RANDOM_FIXED_RATIO sampling repeatable across calls.
            Random random = sp.seed == null ? new Random() : new Random(sp.seed);

            resp.setContentType(fmt.equals("json") ? "application/json" : "text/csv");
            resp.setCharacterEncoding("UTF-8");
            // Buffered; the flush after finish is what sends the last rows.
            Writer out = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8));
            try {
                RowOutput output = output(fmt, fp, out, wanted);
                String[] row;
                // maxRecords limits only HEAD_SEQUENTIAL, and a negative value means no limit. The
                // count is checked before next(), so no extra row is pulled once the limit is
                // reached. With any other method the loop runs until the reader returns null.
                while ((sp.samplingMethod != SamplingParam.Method.HEAD_SEQUENTIAL || sp.maxRecords < 0 || rows < sp.maxRecords)
                        && (row = reader.next()) != null) {
                    if (filter != null && !filter.test(row)) continue;
                    // Keeps each filtered row with probability ratio; for example, 0.1 keeps about
                    // one row in ten. rows counts written rows only, so filtered or dropped rows
                    // do not count toward maxRecords.
                    if (sp.samplingMethod == SamplingParam.Method.RANDOM_FIXED_RATIO && random.nextDouble() >= sp.ratio) continue;
                    String[] projected = new String[indices.length];
                    for (int i = 0; i < indices.length; i++) projected[i] = row[indices[i]];
                    output.write(projected);
                    rows++;
                }
                output.finish();
                out.flush();
            } catch (Exception e) {
                // Records the failure with the number of rows already written, then rethrows; by
                // then part of the body may already have been sent.
                if (readSessionId != null) sessions.put(readSessionId, "Read of " + dataset.getFullName() + " failed after " + rows + " rows: " + e.getMessage());
                throw e;
            }
        }
        // Success is stored as a null value, which verifyRead tells apart from an absent key.
        if (readSessionId != null) sessions.put(readSessionId, null);
        // Reached only when the whole stream succeeded.
        ComputeResourceUsageContext.reportAndClear(rows + " rows read");
    }

    /** Fails unless the read session completed: 400 if it is unknown, 500 with its error if it failed. */
    public void verifyRead(String readSessionId) {
        // containsKey is needed because a completed read maps to null, so get alone cannot
        // separate a completed read from an unknown one.
        if (!sessions.containsKey(readSessionId)) throw ErrorContext.iaef("Unknown read session %s", readSessionId);
        String error = sessions.get(readSessionId);
        if (error != null) throw new IllegalStateException(error);
    }

    /**
     * Format writer: write is called once per projected row and finish once after the last row,
     * and the caller then flushes the writer.
     */
    interface RowOutput {
        void write(String[] row) throws IOException;

        void finish() throws IOException;
    }

    /**
     * For json, the opening bracket is written here, so an empty dataset still yields an empty
     * array. For csv and tsv, any header is written here too, so it appears even when no row
     * follows.
     */
    static RowOutput output(String fmt, JsonObject fp, Writer out, List<String> columns) throws IOException {
        if (fmt.equals("json")) {
            JsonWriter jw = new JsonWriter(out);
            jw.beginArray();
            return new RowOutput() {
                @Override
                public void write(String[] row) throws IOException {
                    jw.beginArray();
                    for (String v : row) jw.value(v);
                    jw.endArray();
                }

                @Override
                public void finish() throws IOException {
                    jw.endArray();
                    jw.flush();
                }
            };
        }
        // csv uses the separator parameter, with comma as the default; both tsv formats always use
        // a tab.
        String separator = fmt.equals("csv") ? (fp.has("separator") ? fp.get("separator").getAsString() : ",") : "\t";
        // csv writes a header unless the header parameter is false; for tsv, the format name alone
        // decides.
        boolean header = fmt.equals("csv") ? !fp.has("header") || fp.get("header").getAsBoolean() : fmt.equals("tsv-excel-header");
        RowOutput ret = new RowOutput() {
            @Override
            public void write(String[] row) throws IOException {
                // A comma separator goes through the shared CSV record writer; any other separator
                // uses the quoting below.
                if (separator.equals(",")) {
                    CSVFiles.writeRecord(out, row);
                    return;
                }
                List<String> fields = new ArrayList<>();
                for (String v : row) {
                    String f = v == null ? "" : v;
                    // A field is quoted when it contains the separator, a quote or a line break,
                    // and inner quotes are doubled, so the value x"y is written as "x""y". Null
                    // values become empty fields.
                    boolean quote = f.contains(separator) || f.contains("\"") || f.contains("\n") || f.contains("\r");
                    fields.add(quote ? "\"" + f.replace("\"", "\"\"") + "\"" : f);
                }
                out.write(String.join(separator, fields));
                out.write('\n');
            }

            @Override
            public void finish() throws IOException {
                out.flush();
            }
        };
        // The header goes through write, so column names get the same quoting as values.
        if (header) ret.write(columns.toArray(new String[0]));
        return ret;
    }
}
