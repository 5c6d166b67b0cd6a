/*
 * Backs a dataset with an Elasticsearch index through ElasticSearchIndex. Reads and partition
 * listing page through from/size searches. Writes PUT one document per row and refresh on close.
 * Clearing either drops the index or deletes the matching documents. A partition list is first
 * turned into a DatasetSelection, with null meaning every partition.
 */
package com.daltetra.dip.datasets.elasticsearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A dataset that is the documents of an Elasticsearch index: a row per document, a column per
 * top-level field. Reads go page by page through searches.
 */
public class ElasticSearchDatasetHandler extends DatasetHandler {
    private static final int PAGE = 1000;
    private final ElasticSearchIndex index;

    public ElasticSearchDatasetHandler(AuthCtx authCtx, Dataset dataset, ElasticSearchConnection connection) {
        super(authCtx, dataset);
        this.index = new ElasticSearchIndex(connection, dataset);
    }

    /**
     * null gives ALL; any list, even an empty one, switches to SELECTED with the partitions' ids.
     */
    private static DatasetSelection selection(List<Partition> partitions) {
        DatasetSelection s = new DatasetSelection();
        if (partitions != null) {
            s.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.SELECTED;
            for (Partition p : partitions) s.selectedPartitions.add(p.id());
        }
        return s;
    }

    private ElasticSearchIndex.SearchResult page(DatasetSelection selection, int from, int size) throws IOException {
        ElasticSearchIndex.ESQueryBuilder.PaginatedInteractiveSearchQuery q = new ElasticSearchIndex.ESQueryBuilder.PaginatedInteractiveSearchQuery();
        q.from = from;
        q.size = size;
        q.datasetSelection = selection;
        try {
            return index.search(q);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, since callers only see IOException;
            // the same pattern recurs below.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    /** With no column yet, takes the fields of the first documents as the schema (and answers true). */
    @Override
    public boolean executeSlowPostCreateOperations_NT() throws IOException {
        Schema schema = dataset.getSchema();
        // A schema that already has columns is left alone, and no search is sent.
        if (!schema.getColumns().isEmpty()) return false;
        Set<String> fields = new LinkedHashSet<>();
        // Takes the union of the top-level keys of up to the first 100 documents, in first-seen
        // order. Documents {a,b} and {b,c} give columns a, b and c, all STRING.
        for (JsonObject doc : page(selection(null), 0, 100).rows) fields.addAll(doc.keySet());
        for (String f : fields) schema.getColumns().add(new SchemaColumn(f, SchemaColumn.Type.STRING));
        dataset.setSchema(schema);
        return !fields.isEmpty();
    }

    @Override
    public void clearData() throws IOException {
        try {
            index.deleteIndex();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    /** The distinct values of the partitioning fields, read through the documents. */
    @Override
    public List<Partition> listPartitions() throws IOException {
        Set<String> ids = new LinkedHashSet<>();
        List<Partition> ret = new ArrayList<>();
        // An unpartitioned dataset answers an empty list without any search.
        if (!dataset.partitioning.isPartitioned()) return ret;
        try (RowReader reader = readColumns(null, dataset.partitioning.dimensions.stream().map(d -> d.name).toList())) {
            String[] row;
            while ((row = reader.next()) != null) {
                // Documents missing any dimension are skipped, which also keeps List.of from
                // failing on null. The "|"-joined key drops repeats, so rows [FR,2020] and
                // [FR,2020] yield one partition.
                if (!Arrays.asList(row).contains(null) && ids.add(String.join("|", row))) ret.add(new Partition(List.of(row)));
            }
        }
        return ret;
    }

    @Override
    public RowReader read(List<Partition> partitions) throws IOException {
        return readColumns(partitions, schemaColumnNames());
    }

    private RowReader readColumns(List<Partition> partitions, List<String> columns) {
        DatasetSelection selection = selection(partitions);
        return new RowReader() {
            // Paging state: current is the fetched page, pos the next document in it, from the
            // offset of the next search, and done whether the last page was short.
            List<JsonObject> current = new ArrayList<>();
            int pos;
            int from;
            boolean done;

            @Override
            public List<String> columns() {
                return columns;
            }

            @Override
            public String[] next() throws IOException {
                // With 2500 documents, searches at offsets 0, 1000 and 2000 return 1000, 1000 and
                // 500 documents, and the short page sets done, so no fourth search is sent. With
                // exactly 2000, a third search returns nothing and ends the read.
                if (pos == current.size()) {
                    if (done) return null;
                    current = page(selection, from, PAGE).rows;
                    from += current.size();
                    pos = 0;
                    done = current.size() < PAGE;
                    if (current.isEmpty()) return null;
                }
                JsonObject doc = current.get(pos++);
                String[] row = new String[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    JsonElement v = doc.get(columns.get(i));
                    // Missing and JSON null fields become null, primitives their text (a number 3
                    // gives "3"), and objects or arrays their JSON text.
                    row[i] = v == null || v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
                }
                return row;
            }

            @Override
            public void close() {
                current = List.of();
            }
        };
    }

    /** One document per row, of the schema's fields. */
    @Override
    public RowWriter write(boolean append) throws IOException {
        // A non-append write deletes the whole index first, not only some partitions.
        if (!append) clearData();
        List<String> columns = schemaColumnNames();
        // Document ids are this base-36 millisecond stamp, a dash and a counter kept by this
        // writer, so each row of one writer gets its own id.
        String prefix = Long.toString(System.currentTimeMillis(), 36) + "-";
        return new RowWriter() {
            long n;

            @Override
            public void write(String[] row) throws IOException {
                JsonObject doc = new JsonObject();
                // Fields follow schema order; cells past the schema are dropped, and a short row
                // leaves the remaining fields out.
                for (int i = 0; i < columns.size() && i < row.length; i++) doc.addProperty(columns.get(i), row[i]);
                try {
                    index.index(prefix + (n++), doc);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted", e);
                }
            }

            @Override
            public void close() throws IOException {
                try {
                    // Refreshing on close makes the written documents visible to the searches
                    // behind reads and listPartitions.
                    index.refresh();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted", e);
                }
            }
        };
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws IOException {
        try {
            // Unlike clearData, this keeps the index and removes only the documents that match the
            // selection; null matches every document.
            index.deleteByQuery(selection(partitions));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }

    public ElasticSearchIndex getIndex() {
        return index;
    }
}
