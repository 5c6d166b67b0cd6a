/*
 * Writes a stream of dataset rows as CSV text into files of a read-write file system. The writer
 * is driven in order. First, init maps each schema column to its position in incoming rows,
 * creates the folder and opens the first file. Then emitRow writes one row each time and may roll
 * over to a new file. Last, lastRowEmitted or cancel closes the current file. Bytes are counted
 * below any gzip layer, so size limits apply to what lands on disk.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Moves dataset rows into files.
 */
public class DatasetFileTransferer {
    /**
     * Writes rows as CSV files into a folder of a {@link ReadWriteFS}: {@code out-s<split>.csv} (gzipped
     * with {@code .gz} when asked), in the order of the schema's columns, with a header line when the
     * format has one. With a maximum file size, a new file {@code out-s<split>-<n>.csv} is started
     * once a file has reached it. Cancelling ends the current file; the caller throws away the tree.
     */
    public static class ResplittableExtensibleReadWriteFSOutputWriter implements OutputWriter, ProcessorOutput {
        private final ReadWriteFS fs;
        private final RelFile folder;
        private final int splitIndex;
        private final String extension;
        private final CSVFormatConfig format;
        private final Schema schema;
        private final boolean compress;
        /**
         * Null means no size limit and never a second file.
         */
        private final Long maxFileSizeBytes;
        private final List<String> columns = new ArrayList<>();
        /**
         * For each output column, its position in the rows passed to emitRow.
         */
        private int[] sourceIndexes;
        private OutputStream raw;
        private CountingStream counting;
        private Writer writer;
        /**
         * Number of files opened so far; it also gives the next file's -n suffix.
         */
        private int fileCount;

        public ResplittableExtensibleReadWriteFSOutputWriter(AuthCtx authCtx, String projectKey, ReadWriteFS fs, RelFile destDir,
                String outputDir, int splitIndex, int nbSplits, String extension, CSVFormatConfig format, Schema schema,
                WarningsContext wc, Output.WriteMode writeMode, boolean compress, Long maxFileSizeBytes) {
            this.fs = fs;
            // A null or empty outputDir writes straight into destDir.
            this.folder = outputDir == null || outputDir.isEmpty() ? destDir : destDir.appendChildPath(outputDir);
            this.splitIndex = splitIndex;
            this.extension = extension;
            this.format = format;
            this.schema = schema;
            this.compress = compress;
            this.maxFileSizeBytes = maxFileSizeBytes;
        }

        @Override
        public void init(StreamColumnFactory cf) throws Exception {
            if (schema != null && schema.columns != null) {
                // Output columns follow the schema's order, whatever the order of fields in
                // incoming rows.
                for (SchemaColumn c : schema.columns) columns.add(c.name);
            }
            sourceIndexes = new int[columns.size()];
            // Positions are looked up once here, so emitRow only indexes arrays.
            for (int i = 0; i < columns.size(); i++) sourceIndexes[i] = cf.column(columns.get(i));
            fs.makeDirectory(folder);
            openFile();
        }

        private void openFile() throws IOException {
            // Example: split 3, extension csv and compression give out-s3.csv.gz first, then
            // out-s3-1.csv.gz, then out-s3-2.csv.gz.
            String name = "out-s" + splitIndex + (fileCount == 0 ? "" : "-" + fileCount) + "." + extension + (compress ? ".gz" : "");
            fileCount++;
            raw = fs.openWrite(folder.appendChildPath(name));
            // Counting sits between gzip and the file, so it counts the bytes actually stored.
            counting = new CountingStream(raw);
            OutputStream os = compress ? new GZIPOutputStream(counting) : counting;
            writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
            // Each file gets its own header line when the format has one, so every file can be
            // read alone.
            if (format.parseHeaderRow) writeRecord(columns.toArray(new String[0]));
        }

        @Override
        public void emitRow(String[] row, StreamColumnFactory cf) throws Exception {
            String[] out = new String[sourceIndexes.length];
            // A row shorter than the mapped position gives null there, which is written as an
            // empty field.
            for (int i = 0; i < out.length; i++) out[i] = sourceIndexes[i] < row.length ? row[sourceIndexes[i]] : null;
            writeRecord(out);
            if (maxFileSizeBytes != null) {
                // Flushing pushes the encoder's buffered text down so that the count is current;
                // with gzip, the count covers only what the compressor has released so far.
                writer.flush();
                // The check follows the write, so a file can pass the limit by up to one row
                // before the next file starts.
                if (counting.count >= maxFileSizeBytes) {
                    // Closing flushes and closes the gzip, counting and file streams in turn.
                    writer.close();
                    openFile();
                }
            }
        }

        private void writeRecord(String[] fields) throws IOException {
            String sep = format.separator;
            String quote = format.quoteChar;
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) writer.write(sep);
                // Null and empty fields are both written as nothing between separators.
                String f = fields[i] == null ? "" : fields[i];
                // A field is quoted only when a quote character is set and the field holds the
                // separator, the quote or a line break. Inner quotes are doubled, so with , and "
                // the field a"b becomes "a""b".
                if (!quote.isEmpty() && (f.contains(sep) || f.contains(quote) || f.indexOf('\n') >= 0 || f.indexOf('\r') >= 0)) {
                    writer.write(quote + f.replace(quote, quote + quote) + quote);
                } else {
                    writer.write(f);
                }
            }
            // Records always end in a single \n, whatever the platform.
            writer.write('\n');
        }

        @Override
        public void lastRowEmitted() throws Exception {
            writer.close();
        }

        @Override
        public void cancel() throws Exception {
            // Closes only the current file; files already written stay where they are.
            writer.close();
        }

        /**
         * Tracks how many bytes have passed through to the file stream, which is what the size
         * limit is checked against.
         */
        private static class CountingStream extends FilterOutputStream {
            long count;

            CountingStream(OutputStream out) {
                super(out);
            }

            @Override
            public void write(int b) throws IOException {
                count++;
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                count += len;
                out.write(b, off, len);
            }
        }
    }
}
