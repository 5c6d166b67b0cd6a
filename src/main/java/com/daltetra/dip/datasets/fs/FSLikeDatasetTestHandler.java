/*
 * Probes a folder-backed dataset to suggest how to parse it. test lists the files through the
 * handler and samples up to SAMPLE_LINES non-empty lines from the first file that has any. It
 * splits the sample with each candidate separator, scores the candidates by how consistent the
 * field count is and decides with isHeader whether the first line is a header. It then derives a
 * schema from the best candidate through schema and infer.
 */
package com.daltetra.dip.datasets.fs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Tests a files dataset's settings: lists the files of its folder and detects their format (CSV: the
 * separator, the quote, whether the first line is a header) and schema from their first lines.
 */
public class FSLikeDatasetTestHandler {
    static final int SAMPLE_LINES = 100;
    static final char[] SEPARATORS = {',', ';', '\t', '|'};
    static final Pattern INT = Pattern.compile("[-+]?\\d+");
    /**
     * Matches signed decimals with an optional exponent, such as 3, -2.5, .5 or 1e-3; plain
     * integers match too, so isHeader treats them as numbers.
     */
    static final Pattern DOUBLE = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    /**
     * Only the four-two-two digit shape is checked, not whether the month and day exist, and
     * anything after a T or a space is accepted.
     */
    static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}([T ].*)?");

    private final AbstractFSDatasetHandler handler;

    public FSLikeDatasetTestHandler(AbstractFSDatasetHandler handler) {
        this.handler = handler;
    }

    /** One way to read the files, and how well it fits (the share of sampled lines with the same field count). */
    public static class DetectedFormat {
        public String type = "csv";
        public String separator;
        public String quoteChar = "\"";
        public boolean parseHeaderRow;
        public int columnCount;
        public double score;
    }

    public static class FSLikeDatasetTestResult {
        public boolean connectionOK;
        public String folder;
        public int fileCount;
        public List<String> files = new ArrayList<>();
        /** The formats that fit, best first (only the best without detectPossibleFormats). */
        public List<DetectedFormat> detectedFormats = new ArrayList<>();
        public DetectedFormat format;
        public Schema schemaDetected;
    }

    /**
     * Lists the files, then detects the format from the first file that has lines ({@code restrictToFormat}:
     * only that format, of which only csv is known); types are inferred from the values with
     * {@code inferStorageTypes}, else every column is a string.
     */
    public FSLikeDatasetTestResult test(boolean detectPossibleFormats, String restrictToFormat, boolean inferStorageTypes) throws IOException {
        // Only a null format or csv, in any case, is accepted.
        if (restrictToFormat != null && !restrictToFormat.equalsIgnoreCase("csv")) throw ErrorContext.iaef("Format %s cannot be detected (known: csv)", restrictToFormat);
        FSLikeDatasetTestResult ret = new FSLikeDatasetTestResult();
        File folder = handler.getFolder();
        ret.folder = folder.getPath();
        ret.connectionOK = folder.isDirectory();
        // A missing folder returns at once, with only folder set and connectionOK false.
        if (!ret.connectionOK) return ret;
        List<File> files = handler.listFiles(null);
        // Sorting by full path makes the file chosen for sampling independent of the order in
        // which partitions were listed.
        files.sort(Comparator.comparing(File::getPath));
        ret.fileCount = files.size();
        for (File f : files) ret.files.add(folder.toPath().relativize(f.toPath()).toString());
        List<String> lines = new ArrayList<>();
        for (File f : files) {
            try (BufferedReader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                String l;
                // Empty lines are skipped; a quoted field that spans a line break is cut in two
                // here, because readLine does not know about quotes.
                while (lines.size() < SAMPLE_LINES && (l = r.readLine()) != null) {
                    if (!l.isEmpty()) lines.add(l);
                }
            }
            // Sampling stops at the first file that yields a line, and later files are only
            // listed.
            if (!lines.isEmpty()) break;
        }
        // If no file has data, the result lists the files but has no format and no schema.
        if (lines.isEmpty()) return ret;
        for (char sep : SEPARATORS) {
            List<List<String>> rows = new ArrayList<>();
            for (String l : lines) rows.add(split(l, sep));
            int n = rows.get(0).size();
            // A separator that gives the first line fewer than two fields is not a candidate.
            if (n < 2) continue;
            DetectedFormat d = new DetectedFormat();
            d.separator = String.valueOf(sep);
            d.columnCount = n;
            // The score is the share of sampled lines that have as many fields as the first line;
            // for example, 95 of 100 lines matching gives 0.95.
            d.score = rows.stream().filter(r -> r.size() == n).count() / (double) rows.size();
            d.parseHeaderRow = isHeader(rows);
            ret.detectedFormats.add(d);
        }
        // Candidates are sorted best score first, and ties go to more columns; if comma and
        // semicolon both score 1.0 with 3 and 5 columns, semicolon comes first.
        ret.detectedFormats.sort(Comparator.comparingDouble((DetectedFormat d) -> -d.score).thenComparingInt(d -> -d.columnCount));
        // When no separator splits the first line, a single-column comma format is assumed with a
        // full score.
        if (ret.detectedFormats.isEmpty()) {
            DetectedFormat single = new DetectedFormat();
            single.separator = ",";
            single.columnCount = 1;
            single.score = 1;
            ret.detectedFormats.add(single);
        }
        ret.format = ret.detectedFormats.get(0);
        // Unless every candidate was asked for, the list is cut down to the chosen format.
        if (!detectPossibleFormats) ret.detectedFormats = new ArrayList<>(List.of(ret.format));
        List<List<String>> rows = new ArrayList<>();
        // The lines are split again with the chosen separator, because the candidates' rows were
        // not kept.
        for (String l : lines) rows.add(split(l, ret.format.separator.charAt(0)));
        ret.schemaDetected = schema(rows, ret.format.parseHeaderRow, inferStorageTypes);
        return ret;
    }

    /** The fields of a line, with "..." quotes ("" inside stands for one quote). */
    static List<String> split(String line, char sep) {
        List<String> ret = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cur.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cur.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == sep) {
                ret.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        ret.add(cur.toString());
        return ret;
    }

    /** The first row is a header when its values are distinct, non-empty, not numbers, and it is not repeated as the second row. */
    static boolean isHeader(List<List<String>> rows) {
        List<String> first = rows.get(0);
        // Example: [id, name, score] above [1, a, 30] counts as a header, while [1, 2] and [x, x]
        // do not.
        if (first.stream().anyMatch(v -> v.isBlank() || DOUBLE.matcher(v.trim()).matches()) || first.stream().distinct().count() != first.size()) return false;
        return rows.size() == 1 || !rows.get(1).equals(first);
    }

    static Schema schema(List<List<String>> rows, boolean header, boolean inferTypes) {
        Schema s = new Schema();
        s.columns = new ArrayList<>();
        // The column count comes from the first row; a row with fewer fields just adds no value to
        // the missing columns.
        int n = rows.get(0).size();
        List<List<String>> data = header ? rows.subList(1, rows.size()) : rows;
        for (int i = 0; i < n; i++) {
            // Header names are trimmed; without a header, columns are named col_0, col_1 and so
            // on.
            String name = header ? rows.get(0).get(i).trim() : "col_" + i;
            SchemaColumn.Type type = SchemaColumn.Type.STRING;
            if (inferTypes) {
                final int col = i;
                // Blank and missing values are left out of inference, so a column with some empty
                // cells can still come out numeric.
                List<String> values = data.stream().filter(r -> r.size() > col && !r.get(col).isBlank()).map(r -> r.get(col).trim()).toList();
                type = infer(values);
            }
            s.columns.add(new SchemaColumn(name, type));
        }
        return s;
    }

    /**
     * Tries the narrowest type first: integers, then DOUBLE, then BOOLEAN (true or false in any
     * case), then DATE, else STRING. Example: [1, 2.5] gives DOUBLE, and an empty list gives
     * STRING.
     */
    public static SchemaColumn.Type infer(List<String> values) {
        if (values.isEmpty()) return SchemaColumn.Type.STRING;
        if (values.stream().allMatch(v -> INT.matcher(v).matches())) {
            // Values shorter than 10 characters always fit an int, so only longer ones are parsed.
            // [12, 3000000000] gives BIGINT, because the second value does not fit.
            return values.stream().allMatch(v -> v.length() < 10 || fitsInt(v)) ? SchemaColumn.Type.INT : SchemaColumn.Type.BIGINT;
        }
        if (values.stream().allMatch(v -> DOUBLE.matcher(v).matches())) return SchemaColumn.Type.DOUBLE;
        if (values.stream().allMatch(v -> v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false"))) return SchemaColumn.Type.BOOLEAN;
        if (values.stream().allMatch(v -> DATE.matcher(v).matches())) return SchemaColumn.Type.DATE;
        return SchemaColumn.Type.STRING;
    }

    private static boolean fitsInt(String v) {
        try {
            Integer.parseInt(v);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
