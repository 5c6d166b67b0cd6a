/*
 * Implements folder-backed CSV dataset storage on top of getFolder, which subclasses supply.
 * Partitions are found by walking sub-folders exactly as deep as the partitioning has dimensions.
 * listFiles maps partitions to folders and folders to data files sorted by name. read streams
 * those files one after another through CSVFiles and maps each file's header onto one shared
 * column list, while each writer adds one new CSV file. resolve keeps a configured path inside its
 * connection root.
 */
package com.daltetra.dip.datasets.fs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * A dataset whose data is CSV files (see {@link CSVFiles}) in one folder; a partitioned one has a
 * sub-folder per partition, one level per dimension, named by the dimension's value.
 */
public abstract class AbstractFSDatasetHandler extends DatasetHandler {
    /** Where the files are: a connection and a path in it ({@code ${projectKey}} stands for the project's key). */
    public static class AbstractFSConfig {
        public String connection;
        /**
         * By default, each project's files sit in a folder named by its key under the connection
         * root.
         */
        public String path = "/${projectKey}/";
    }

    protected AbstractFSDatasetHandler(AuthCtx authCtx, Dataset dataset) {
        super(authCtx, dataset);
    }

    /** The folder that holds the dataset's files. */
    public abstract File getFolder();

    /**
     * Joins root and path after substituting the project key, then compares canonical forms, so a
     * path such as /../other that climbs out of the root is rejected; a null path resolves to the
     * root itself. Path.startsWith compares whole name elements, so /data2 does not count as being
     * under /data, and a failure to canonicalize becomes an invalid-path error.
     */
    protected static File resolve(File root, String path, String projectKey) {
        File f = new File(root, path == null ? "" : path.replace("${projectKey}", projectKey));
        try {
            if (!f.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath())) {
                throw ErrorContext.iaef("Dataset path %s leaves the root of its connection", path);
            }
        } catch (IOException e) {
            throw ErrorContext.iae("Invalid dataset path " + path, e);
        }
        return f;
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() throws IOException {
        // Creates the folder and its parents up front, so the dataset's folder exists before
        // anything is written.
        FileUtils.forceMkdir(getFolder());
        return false;
    }

    @Override
    public void clearData() throws IOException {
        File folder = getFolder();
        // A missing folder counts as already empty; otherwise only the folder's content is removed
        // and the folder itself is kept.
        if (folder.isDirectory()) FileUtils.cleanDirectory(folder);
    }

    @Override
    public List<Partition> listPartitions() throws IOException {
        List<Partition> ret = new ArrayList<>();
        // An unpartitioned dataset has depth 0 and therefore no partitions.
        int depth = dataset.partitioning.dimensions.size();
        if (depth > 0) collectPartitions(getFolder(), new ArrayList<>(), depth, ret);
        return ret;
    }

    /**
     * Walks depth-first, using values as a stack of the current folder names; a folder at the last
     * level becomes a partition, and files along the way are ignored. Example: with dimensions
     * (year, month) and folders 2023/01 and 2023/02, it yields [2023, 01] and then [2023, 02]; an
     * unreadable folder is skipped.
     */
    private static void collectPartitions(File dir, List<String> values, int depth, List<Partition> ret) {
        File[] children = dir.listFiles(File::isDirectory);
        if (children == null) return;
        // Sorting by name makes partitions come out in a stable order.
        Arrays.sort(children, Comparator.comparing(File::getName));
        for (File child : children) {
            values.add(child.getName());
            if (values.size() == depth) {
                ret.add(new Partition(values));
            } else {
                collectPartitions(child, values, depth, ret);
            }
            // Pops this level's value before trying the next sibling.
            values.remove(values.size() - 1);
        }
    }

    /** The data files of the partitions (null: of the whole dataset), in name order. */
    public List<File> listFiles(List<Partition> partitions) throws IOException {
        List<File> folders = new ArrayList<>();
        if (!dataset.partitioning.isPartitioned()) {
            folders.add(getFolder());
        } else {
            // A null list means every partition found on disk; a partition's folder is its values
            // joined with /.
            for (Partition p : partitions == null ? listPartitions() : partitions) {
                folders.add(new File(getFolder(), String.join("/", p.values())));
            }
        }
        List<File> ret = new ArrayList<>();
        for (File folder : folders) {
            File[] files = folder.listFiles(File::isFile);
            // A missing partition folder adds no files and raises no error.
            if (files == null) continue;
            Arrays.sort(files, Comparator.comparing(File::getName));
            ret.addAll(Arrays.asList(files));
        }
        return ret;
    }

    @Override
    public RowReader read(List<Partition> partitions) throws IOException {
        Iterator<File> files = listFiles(partitions).iterator();
        List<String> schemaColumns = schemaColumnNames();
        return new RowReader() {
            // Starts as the schema's column names; if the schema has none, the header of the first
            // file opened becomes the columns.
            List<String> columns = schemaColumns;
            BufferedReader current;
            int[] mapping;

            /** Opens the next file; reads its header and maps its columns onto the reader's. */
            private boolean openNext() throws IOException {
                // Closes the previous file before opening the next one.
                close();
                if (!files.hasNext()) return false;
                current = Files.newBufferedReader(files.next().toPath(), StandardCharsets.UTF_8);
                String[] header = CSVFiles.readRecord(current);
                // An empty file counts as a header with no columns.
                if (header == null) header = new String[0];
                if (columns.isEmpty()) columns = Arrays.asList(header);
                mapping = new int[columns.size()];
                // mapping[i] is the header position of column i, or -1 when the file lacks it.
                // Example: columns (a, b, c) over a file headed (c, a) give [1, -1, 0].
                for (int i = 0; i < mapping.length; i++) mapping[i] = Arrays.asList(header).indexOf(columns.get(i));
                return true;
            }

            @Override
            public List<String> columns() {
                // Columns are unknown only before the first file opens, so opening it here lets
                // columns() answer before any call to next.
                if (current == null && columns.isEmpty()) {
                    try {
                        openNext();
                    } catch (IOException e) {
                        throw new IllegalStateException("Cannot read the data files of " + dataset.getFullName(), e);
                    }
                }
                return columns;
            }

            @Override
            public String[] next() throws IOException {
                while (true) {
                    if (current == null && !openNext()) return null;
                    String[] record = CSVFiles.readRecord(current);
                    // At the end of a file, reading moves on to the next one and returns null once
                    // no file remains.
                    if (record == null) {
                        close();
                        if (!files.hasNext()) return null;
                        continue;
                    }
                    String[] row = new String[mapping.length];
                    // Missing columns and short records give null fields, and extra fields in a
                    // record are dropped.
                    for (int i = 0; i < mapping.length; i++) row[i] = mapping[i] >= 0 && mapping[i] < record.length ? record[mapping[i]] : null;
                    return row;
                }
            }

            @Override
            public void close() throws IOException {
                if (current != null) current.close();
                // Clearing current lets close run more than once and tells next to open a new
                // file.
                current = null;
            }
        };
    }

    @Override
    public RowWriter write(boolean append) throws IOException {
        File folder = getFolder();
        FileUtils.forceMkdir(folder);
        // Without append, everything already in the folder is deleted first, partition folders
        // included.
        if (!append) FileUtils.cleanDirectory(folder);
        // The name joins the current time in milliseconds and the number of entries already in the
        // folder, for example out-<millis>-3.csv when three entries exist.
        File f = new File(folder, "out-" + System.currentTimeMillis() + "-" + folder.list().length + ".csv");
        Writer out = new BufferedWriter(Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8));
        // The header is always the schema's column names, written before any row.
        CSVFiles.writeRecord(out, schemaColumnNames().toArray(new String[0]));
        return new RowWriter() {
            @Override
            public void write(String[] row) throws IOException {
                CSVFiles.writeRecord(out, row);
            }

            @Override
            public void close() throws IOException {
                // Buffered rows reach the file only when the writer is flushed or closed here.
                out.close();
            }
        };
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws IOException {
        for (Partition p : partitions) {
            // Deletes each partition's folder together with everything under it.
            FileUtils.deleteDirectory(new File(getFolder(), String.join("/", p.values())));
        }
    }
}
