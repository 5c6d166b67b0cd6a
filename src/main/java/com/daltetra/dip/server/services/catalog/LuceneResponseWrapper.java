/*
 * Holds one search's hits, total and aggregations and serializes them in the JSON shape above. The
 * caller fills the public fields. serializeJsonPayloads can then turn stored JSON text back into
 * objects in each source, inner hits included. Finally serializeHits renders everything through a
 * shared Gson. Aggregation values get a bucket layout of their own; other aggregation values go
 * through Gson as they are.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dss.shadelib.org.apache.lucene.facet.LabelAndValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The documents a catalog index answered with, serialized as {@code {"hits": {"total": ..,
 * "hits": [..]}, "aggregations": {..}}}.
 */
public class LuceneResponseWrapper {
    /** Totals are counted exactly up to this number of hits, unless a search asks for an exact count. */
    public static final int MAX_TOTAL_HITS = 10000;

    /**
     * HTML escaping off, so characters such as <, > and & in sources are written as they are, not
     * as unicode escapes.
     */
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public List<Hit> hits = new ArrayList<>();
    /**
     * Starts at 0 and exact, so an unfilled response serializes as an empty exact result.
     */
    public TotalHitsCount totalHits = new TotalHitsCount(0);
    public Map<String, Object> aggregations = new LinkedHashMap<>();

    public static class HitCommon {
        public String _id;
        public String _type;
        public String _index;
        public float _score;
        public Map<String, Object> _source = new LinkedHashMap<>();
    }

    public static class Hit extends HitCommon {
        public Map<String, List<String>> highlight = new HashMap<>();
        /**
         * Null unless set; Gson skips null fields by default, so a hit without inner hits has no
         * inner_hits key.
         */
        public Map<String, InnerHitsList> inner_hits;

        public Hit(String index) {
            _index = index;
        }
    }

    public static class InnerHit extends HitCommon {
    }

    public static class InnerHitsList {
        public List<InnerHit> hits = new ArrayList<>();
        public int total;
    }

    /** The counts of one facet: its labels with their number of documents, out of {@code count} documents. */
    public static class Aggregation {
        public List<LabelAndValue> labelsAndValues;
        public long count;
        public boolean isBoolean;

        public Aggregation(List<LabelAndValue> labelsAndValues, long count, boolean isBoolean) {
            this.labelsAndValues = labelsAndValues;
            this.count = count;
            this.isBoolean = isBoolean;
        }

        /**
         * isBoolean is false.
         */
        public Aggregation(List<LabelAndValue> labelsAndValues, int count) {
            this(labelsAndValues, count, false);
        }

        /**
         * Labels a:3 and b:1 out of 5 documents give
         * {"doc_count":5,"agg":{"buckets":[{"key":"a","doc_count":3},{"key":"b","doc_count":1}]}};
         * isBoolean is not written.
         */
        JsonObject toJson() {
            JsonArray buckets = new JsonArray();
            for (LabelAndValue lv : labelsAndValues) {
                JsonObject b = new JsonObject();
                b.addProperty("key", lv.label);
                b.addProperty("doc_count", lv.value);
                buckets.add(b);
            }
            JsonObject agg = new JsonObject();
            agg.add("buckets", buckets);
            JsonObject ret = new JsonObject();
            ret.addProperty("doc_count", count);
            ret.add("agg", agg);
            return ret;
        }
    }

    /**
     * Replaces, in each hit's source, the stored text of the JSON fields ({@code $json_<name>}) by
     * the JSON it holds, under {@code <name>}. All of them when jsonFields is null.
     */
    public void serializeJsonPayloads(Set<String> jsonFields) {
        for (Hit hit : hits) {
            expandJson(hit._source, jsonFields);
            if (hit.inner_hits != null) {
                hit.inner_hits.values().forEach(l -> l.hits.forEach(ih -> expandJson(ih._source, jsonFields)));
            }
        }
    }

    private static void expandJson(Map<String, Object> source, Set<String> jsonFields) {
        // Iterates a copy of the keys because the loop removes and adds entries, which would break
        // iteration over the live key set.
        for (String key : new ArrayList<>(source.keySet())) {
            if (!key.startsWith("$json_")) continue;
            String name = key.substring("$json_".length());
            if (jsonFields != null && !jsonFields.contains(name)) continue;
            Object value = source.remove(key);
            // "$json_meta" holding {"a":1} becomes "meta" holding the parsed element; a non-string
            // value moves unparsed, an existing "meta" entry is overwritten, and malformed text
            // makes the parser throw.
            source.put(name, value instanceof String ? JsonParser.parseString((String) value) : value);
        }
    }

    public String serializeHits() {
        return serializeHits(hits, totalHits, aggregations, true);
    }

    /** The hits, their total (the number of hits when null) and the aggregations, as JSON. */
    public static String serializeHits(List<Hit> hits, TotalHitsCount totalHits, Map<String, ?> aggregations, boolean withAggregationsOnlyIfAny) {
        JsonObject inner = new JsonObject();
        JsonObject total = new JsonObject();
        // With no total, the list size is reported as exact.
        total.addProperty("value", totalHits != null ? totalHits.value : hits.size());
        total.addProperty("relation", totalHits != null ? totalHits.relation : "eq");
        inner.add("total", total);
        JsonArray arr = new JsonArray();
        for (Hit hit : hits) {
            arr.add(gson.toJsonTree(hit));
        }
        inner.add("hits", arr);
        JsonObject ret = new JsonObject();
        ret.add("hits", inner);
        // Null aggregations are never written; an empty map is written as {} only when
        // withAggregationsOnlyIfAny is false.
        if (aggregations != null && !(withAggregationsOnlyIfAny && aggregations.isEmpty())) {
            JsonObject aggs = new JsonObject();
            // An Aggregation uses its own bucket layout; any other value is converted by Gson as
            // it is.
            aggregations.forEach((k, v) -> aggs.add(k, v instanceof Aggregation ? ((Aggregation) v).toJson() : gson.toJsonTree(v)));
            ret.add("aggregations", aggs);
        }
        return ret.toString();
    }
}
