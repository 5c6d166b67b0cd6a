/*
 * Wraps one dataset's Elasticsearch index behind a shared JDK HttpClient. Every call goes through
 * send, which targets indexURL() plus an API path and turns non-2xx answers into IOException,
 * tolerating 404 where a missing index is acceptable. ESQueryBuilder turns a query object and the
 * dataset's partitioning into a search body. Search and deleteByQuery both use that body, so
 * partition filtering is the same for reading and deleting.
 */
package com.daltetra.dip.datasets.elasticsearch;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The Elasticsearch index of a dataset ({@code params.index}), searched over the HTTP API of the
 * dataset's connection. A partitioned dataset's partition values are its documents' values of the
 * partitioning fields.
 */
public class ElasticSearchIndex {
    /**
     * One client serves every index object, with a 10-second connect timeout; send also gives each
     * request its own one-minute timeout.
     */
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final ElasticSearchConnection connection;
    private final Dataset dataset;

    public ElasticSearchIndex(ElasticSearchConnection connection, Dataset dataset) {
        this.connection = connection;
        this.dataset = dataset;
    }

    public String getIndexName() {
        String index = dataset.params.has("index") ? dataset.params.get("index").getAsString() : dataset.name;
        // The placeholder is replaced, then the name lowercased: an index param
        // "${projectKey}_Logs" in project SALES gives "sales_logs". Without the param, the dataset
        // name is used.
        return index.replace("${projectKey}", dataset.projectKey).toLowerCase();
    }

    /** Builds search bodies of the Elasticsearch query language. */
    public static class ESQueryBuilder {
        /** A page of the documents that match a query string, in the given order, in the selected partitions. */
        public static class PaginatedInteractiveSearchQuery {
            public static class SortParameter {
                public String column;
                public boolean ascending = true;
            }

            public String queryString;
            public int from;
            /**
             * null leaves size out of the body, so the server's default page size applies.
             */
            public Integer size;
            public List<SortParameter> sortParameters;
            public DatasetSelection datasetSelection = new DatasetSelection();
        }

        /**
         * The body holds from, size when set, and a bool query whose must clause is a
         * query_string. It adds an optional filter with one bool per selected partition id, joined
         * through should, and sort keys when given.
         */
        public static JsonObject build(PaginatedInteractiveSearchQuery q, PartitioningScheme partitioning) {
            JsonObject body = new JsonObject();
            body.addProperty("from", q.from);
            if (q.size != null) body.addProperty("size", q.size);
            JsonObject bool = new JsonObject();
            JsonArray must = new JsonArray();
            JsonObject queryString = new JsonObject();
            // A blank query string becomes "*", matching every document.
            queryString.addProperty("query", StringUtils.isBlank(q.queryString) ? "*" : q.queryString);
            JsonObject qs = new JsonObject();
            qs.add("query_string", queryString);
            must.add(qs);
            bool.add("must", must);
            if (q.datasetSelection != null && q.datasetSelection.partitionSelectionMethod == DatasetSelection.PartitionSelectionMethod.SELECTED) {
                JsonArray should = new JsonArray();
                for (String id : q.datasetSelection.selectedPartitions) {
                    // Partition ids split on "|" into one value per dimension, in dimension order.
                    // The -1 limit keeps empty trailing values, so "FR|" gives FR and an empty
                    // second term.
                    String[] values = id.split("\\|", -1);
                    JsonArray terms = new JsonArray();
                    // Values beyond the dimensions are ignored, and fewer values simply give fewer
                    // terms.
                    for (int i = 0; i < values.length && i < partitioning.dimensions.size(); i++) {
                        JsonObject field = new JsonObject();
                        // With dimensions country and year, id "FR|2020" gives term country FR and
                        // term year 2020, both required inside that partition's bool.
                        field.addProperty(partitioning.dimensions.get(i).name, values[i]);
                        JsonObject term = new JsonObject();
                        term.add("term", field);
                        terms.add(term);
                    }
                    JsonObject partitionBool = new JsonObject();
                    partitionBool.add("must", terms);
                    JsonObject p = new JsonObject();
                    p.add("bool", partitionBool);
                    should.add(p);
                }
                JsonObject filterBool = new JsonObject();
                filterBool.add("should", should);
                // At least one partition clause must match, so a document in any selected
                // partition passes.
                filterBool.addProperty("minimum_should_match", 1);
                JsonObject f = new JsonObject();
                f.add("bool", filterBool);
                JsonArray filter = new JsonArray();
                filter.add(f);
                bool.add("filter", filter);
            }
            JsonObject query = new JsonObject();
            query.add("bool", bool);
            body.add("query", query);
            if (q.sortParameters != null && !q.sortParameters.isEmpty()) {
                JsonArray sort = new JsonArray();
                // Sort keys keep list order, each naming its column with an asc or desc order.
                for (PaginatedInteractiveSearchQuery.SortParameter sp : q.sortParameters) {
                    JsonObject order = new JsonObject();
                    order.addProperty("order", sp.ascending ? "asc" : "desc");
                    JsonObject s = new JsonObject();
                    s.add(sp.column, order);
                    sort.add(s);
                }
                body.add("sort", sort);
            }
            return body;
        }
    }

    /** A page of matching documents, and how many match in all. */
    public static class SearchResult {
        public long total;
        public List<JsonObject> rows = new ArrayList<>();
    }

    public SearchResult search(ESQueryBuilder.PaginatedInteractiveSearchQuery q) throws IOException, InterruptedException {
        // The dataset's partitioning is passed so selected partition ids map to fields; a 404
        // passes through send rather than throwing.
        JsonObject hits = JSON.parse(send("POST", "/_search", JSON.json(ESQueryBuilder.build(q, dataset.partitioning)), true), JsonObject.class).getAsJsonObject("hits");
        SearchResult ret = new SearchResult();
        if (hits == null) return ret; // no index: no document
        JsonElement total = hits.get("total");
        // total comes either as an object holding value or as a bare number, and both are
        // accepted.
        ret.total = total.isJsonObject() ? total.getAsJsonObject().get("value").getAsLong() : total.getAsLong();
        // Each hit contributes only its _source document, in the order the server returned them.
        for (JsonElement hit : hits.getAsJsonArray("hits")) ret.rows.add(hit.getAsJsonObject().getAsJsonObject("_source"));
        return ret;
    }

    private String indexURL() {
        // A trailing slash on the connection URL is removed so the path has a single separator,
        // and the index name is URL-encoded.
        return StringUtils.removeEnd(connection.params.url, "/") + "/" + URLEncoder.encode(getIndexName(), StandardCharsets.UTF_8);
    }

    private String send(String method, String path, String body, boolean notFoundOk) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(indexURL() + path)).timeout(Duration.ofMinutes(1)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        // Dividing by 100 accepts any 2xx code, e.g. 201 from a PUT; the error message carries at
        // most 500 characters of the response body.
        if (resp.statusCode() / 100 != 2 && !(notFoundOk && resp.statusCode() == 404)) {
            throw new IOException("Elasticsearch answered HTTP " + resp.statusCode() + " to " + method + " " + path + " of index " + getIndexName() + ": " + StringUtils.abbreviate(resp.body(), 500));
        }
        return resp.body();
    }

    /** Stores one document under the id. */
    public void index(String id, JsonObject doc) throws IOException, InterruptedException {
        // A PUT under an existing id replaces that document.
        send("PUT", "/_doc/" + URLEncoder.encode(id, StandardCharsets.UTF_8), JSON.json(doc), false);
    }

    /** Makes what was indexed visible to searches. */
    public void refresh() throws IOException, InterruptedException {
        send("POST", "/_refresh", null, false);
    }

    /** Removes the index and its documents; an index that does not exist is fine. */
    public void deleteIndex() throws IOException, InterruptedException {
        // The empty path makes the DELETE target the index URL itself.
        send("DELETE", "", null, true);
    }

    /** Removes the documents of the selected partitions. */
    public void deleteByQuery(DatasetSelection selection) throws IOException, InterruptedException {
        ESQueryBuilder.PaginatedInteractiveSearchQuery q = new ESQueryBuilder.PaginatedInteractiveSearchQuery();
        q.datasetSelection = selection;
        JsonObject body = new JsonObject();
        // Only the query part of the built body is kept, so from and sort never reach the delete
        // request; a 404 from a missing index is not an error.
        body.add("query", ESQueryBuilder.build(q, dataset.partitioning).get("query"));
        send("POST", "/_delete_by_query", JSON.json(body), true);
    }

    /** The index's field mappings ({@code properties}), or null when the index does not exist. */
    public JsonObject getMapping() throws IOException, InterruptedException {
        JsonObject r = JSON.parse(send("GET", "/_mapping", null, true), JsonObject.class);
        // The response is keyed by index name, and a missing key means the index does not exist.
        if (r == null || !r.has(getIndexName())) return null;
        JsonObject m = r.getAsJsonObject(getIndexName()).getAsJsonObject("mappings");
        // An existing index with no properties yields an empty object, not null, so callers can
        // tell it from a missing index.
        return m != null && m.has("properties") ? m.getAsJsonObject("properties") : new JsonObject();
    }
}
