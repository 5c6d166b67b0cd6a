/*
 * Binds one dataset to one caller's auth context for reading, writing, listing and clearing its
 * data. Subclasses implement each kind of storage, and DatasetMeta describes a kind and builds its
 * handler. Callers open a RowReader or RowWriter from the handler and close it before the handler
 * itself. The rows are String arrays ordered as the reader's columns() or the dataset's schema.
 */
package com.daltetra.dip.datasets;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

/**
 * Works on the stored data of one dataset, for one caller; one subclass per kind of storage
 * (built by {@code DatasetHandlerFactory.build}). Closing it frees what it holds.
 */
public abstract class DatasetHandler implements Closeable {
    protected final AuthCtx authCtx;
    protected final Dataset dataset;

    protected DatasetHandler(AuthCtx authCtx, Dataset dataset) {
        this.authCtx = authCtx;
        this.dataset = dataset;
    }

    public Dataset getDataset() {
        return dataset;
    }

    /**
     * Prepares the storage of a new dataset, outside any transaction. Answers whether it changed the
     * dataset's settings (which the caller then saves).
     */
    public abstract boolean executeSlowPostCreateOperations_NT() throws IOException;

    /** Removes all the stored data of the dataset. */
    public abstract void clearData() throws IOException;

    @Override
    public void close() throws IOException {
    }

    /** The settings of where a dataset's data is, as the kind of dataset reads them. */
    public interface DatasetParams {
    }

    /** Rows one by one, as text (null for no value), in the order of {@link #columns()}. */
    public interface RowReader extends Closeable {
        List<String> columns();

        /** The next row, or null at the end. */
        String[] next() throws IOException;
    }

    /** Takes rows in the order of the dataset's schema columns; closing it finishes the write. */
    public interface RowWriter extends Closeable {
        void write(String[] row) throws IOException;
    }

    /** The partitions that hold data; none for a dataset that is not partitioned. */
    public abstract List<Partition> listPartitions() throws IOException;

    /**
     * Reads the rows of the given partitions (null: all the data). The columns are the dataset's
     * schema, or what the storage has when the schema has none.
     */
    public abstract RowReader read(List<Partition> partitions) throws IOException;

    /** Writes rows into a dataset that is not partitioned, after its data (append) or instead of it. */
    public abstract RowWriter write(boolean append) throws IOException;

    /** Removes the data of the given partitions. */
    public abstract void clearPartitions(List<Partition> partitions) throws IOException;

    /**
     * What a kind of dataset tells of itself: its type, the settings of a new dataset of it, and its
     * handler.
     */
    public abstract static class DatasetMeta<P, H extends DatasetHandler> {
        public abstract String getType();

        protected abstract P newParams(String connection, String path);

        public abstract H build(AuthCtx authCtx, Dataset dataset);

        /** Sets the type and the default params of a new dataset (connection and path: where its data goes, when it has a place). */
        public void fillManagedDatasetParams(Dataset dataset, String connection, String path) {
            // Overwrites both the type and the params, dropping whatever params the dataset had.
            dataset.type = getType();
            // The params object from newParams is stored as JSON.
            dataset.params = JSON.toJsonObject(newParams(connection, path));
        }
    }

    protected List<String> schemaColumnNames() {
        // The schema's column names, in the order a RowWriter expects values.
        return dataset.getSchema().getColumns().stream().map(c -> c.name).collect(java.util.stream.Collectors.toList());
    }
}
