/*
 * Checks connectivity and schema for an Elasticsearch dataset by fetching its index mapping
 * through the wrapped handler's ElasticSearchIndex. A mapping request that succeeds marks the
 * connection good. The top-level mapped fields then become a detected schema, typed by type(),
 * which can be compared with the dataset's own schema. Closing this object closes the wrapped
 * handler.
 */
package com.daltetra.dip.datasets.elasticsearch;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Tests an Elasticsearch dataset's settings: reaches its index and reads the index mapping as a schema.
 */
public class ElasticSearchDatasetTestHandler implements Closeable {
    private final ElasticSearchDatasetHandler handler;

    public ElasticSearchDatasetTestHandler(ElasticSearchDatasetHandler handler) {
        this.handler = handler;
    }

    public static class ElasticSearchTestResult {
        public boolean connectionOK;
        public String connectionError;
        public String index;
        public boolean indexExists;
        public Schema schemaDetected;
        /** With a consistency check: how the dataset's schema differs from the mapping. */
        public List<String> inconsistencies = new ArrayList<>();
    }

    /**
     * Reads the mapping of the dataset's index (unless {@code connectionOnly}); with {@code forConsistencyCheck},
     * compares it with the dataset's schema.
     */
    public ElasticSearchTestResult test(String projectKey, Dataset dataset, boolean connectionOnly, boolean forConsistencyCheck) {
        ElasticSearchTestResult ret = new ElasticSearchTestResult();
        ElasticSearchIndex index = handler.getIndex();
        // Set before any request, so the result names the index even when the connection fails.
        ret.index = index.getIndexName();
        try {
            JsonObject mapping = index.getMapping();
            ret.connectionOK = true;
            ret.indexExists = mapping != null;
            // Stops with no detected schema when only connectivity was asked for or the index is
            // missing.
            if (connectionOnly || mapping == null) return ret;
            ret.schemaDetected = new Schema();
            ret.schemaDetected.columns = new ArrayList<>();
            for (Map.Entry<String, JsonElement> e : mapping.entrySet()) {
                // One column per top-level mapped field, in the mapping's order; nested properties
                // are not expanded.
                ret.schemaDetected.columns.add(new SchemaColumn(e.getKey(), type(e.getValue().getAsJsonObject())));
            }
            if (forConsistencyCheck) {
                // Only the dataset's columns are checked, so index fields absent from the dataset
                // are not reported.
                for (SchemaColumn c : dataset.getSchema().getColumns()) {
                    SchemaColumn m = ret.schemaDetected.columns.stream().filter(x -> x.name.equals(c.name)).findFirst().orElse(null);
                    if (m == null) ret.inconsistencies.add("Column " + c.name + " of " + projectKey + "." + dataset.name + " is not in index " + ret.index);
                    else if (m.type != c.type) ret.inconsistencies.add("Column " + c.name + " is " + c.type + " in the dataset, " + m.type + " in the index");
                }
            }
        } catch (IOException | InterruptedException e) {
            // connectionOK stays false here because only getMapping can throw these; other runtime
            // exceptions reach the caller.
            ret.connectionError = e.getMessage();
        }
        return ret;
    }

    static SchemaColumn.Type type(JsonObject fieldMapping) {
        // A field mapping without a type, such as an object with sub-properties, counts as
        // "object" and so as STRING. So do keyword, text and any other unlisted type.
        String t = fieldMapping.has("type") ? fieldMapping.get("type").getAsString() : "object";
        return switch (t) {
            case "byte", "short", "integer" -> SchemaColumn.Type.INT;
            case "long" -> SchemaColumn.Type.BIGINT;
            case "float", "double", "half_float", "scaled_float" -> SchemaColumn.Type.DOUBLE;
            case "boolean" -> SchemaColumn.Type.BOOLEAN;
            case "date" -> SchemaColumn.Type.DATE;
            default -> SchemaColumn.Type.STRING;
        };
    }

    @Override
    public void close() throws IOException {
        handler.close();
    }
}
