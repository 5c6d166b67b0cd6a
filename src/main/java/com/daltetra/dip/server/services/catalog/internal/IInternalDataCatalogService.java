/*
 * Declares the internal catalog search used by the server, plus the Options value that tunes a
 * search. Options is immutable: each withX method returns a new instance and carries over every
 * setting it does not replace, so a shared default can be customised without affecting other
 * holders. Searches take the caller's AuthCtx and return a LuceneResponseWrapper. Column and
 * meaning searches take their explain document id directly instead of an Options.
 */
package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.datacatalog.UIDataCatalog;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.catalog.LuceneIndexException;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * The internal catalog search: project objects, columns and meanings, alone or with the external
 * catalog.
 */
public interface IInternalDataCatalogService {
    /** The number of hits a search returns when its options ask for no size. */
    int MAX_RESULTS = 100;

    /**
     * How a search runs: number of hits (-1 or 0 for MAX_RESULTS), facet counts, exact total,
     * highlighting, and the document whose score explanation is logged.
     */
    class Options {
        /**
         * Stored as given. getMaxSize maps zero or negative values to MAX_RESULTS, so -1 and 0
         * both yield 100, while 25 stays 25.
         */
        private final int maxSize;
        private final boolean aggregation;
        private final boolean accurateTotalHits;
        private final boolean highlightDisabled;
        /**
         * These two fields are not final because copy and the withExplain methods set them on the
         * new instance right after construction. No method changes them on an instance that
         * already exists.
         */
        private String explainDocId;
        private String explainDocType;

        public Options(int maxSize, boolean aggregation, boolean accurateTotalHits, boolean highlightDisabled) {
            this.maxSize = maxSize;
            this.aggregation = aggregation;
            this.accurateTotalHits = accurateTotalHits;
            this.highlightDisabled = highlightDisabled;
        }

        /**
         * The defaults are 100 hits, facet counts on, an approximate total, highlighting on and no
         * explain document.
         */
        public static Options getDefaultOptions() {
            return new Options(MAX_RESULTS, true, false, false);
        }

        private Options copy(int maxSize, boolean aggregation, boolean accurateTotalHits, boolean highlightDisabled) {
            Options o = new Options(maxSize, aggregation, accurateTotalHits, highlightDisabled);
            o.explainDocId = explainDocId;
            o.explainDocType = explainDocType;
            return o;
        }

        /**
         * Leaves this instance unchanged and returns the copy, so callers must use the returned
         * value.
         */
        public Options withMaxSize(int maxSize) {
            return copy(maxSize, aggregation, accurateTotalHits, highlightDisabled);
        }

        public Options withAggregations(boolean aggregation) {
            return copy(maxSize, aggregation, accurateTotalHits, highlightDisabled);
        }

        public Options withAccurateTotalHits(boolean accurateTotalHits) {
            return copy(maxSize, aggregation, accurateTotalHits, highlightDisabled);
        }

        public Options withHighlightDisabled(boolean highlightDisabled) {
            return copy(maxSize, aggregation, accurateTotalHits, highlightDisabled);
        }

        public Options withExplainDocId(String explainDocId) {
            Options o = copy(maxSize, aggregation, accurateTotalHits, highlightDisabled);
            o.explainDocId = explainDocId;
            return o;
        }

        public Options withExplainDocType(String explainDocType) {
            Options o = copy(maxSize, aggregation, accurateTotalHits, highlightDisabled);
            o.explainDocType = explainDocType;
            return o;
        }

        public int getMaxSize() {
            return maxSize > 0 ? maxSize : MAX_RESULTS;
        }

        public boolean needsAggregation() {
            return aggregation;
        }

        public boolean needsAccurateTotalHits() {
            return accurateTotalHits;
        }

        public boolean isHighlightDisabled() {
            return highlightDisabled;
        }

        public String getExplainDocId() {
            return explainDocId;
        }

        public String getExplainDocType() {
            return explainDocType;
        }
    }

    void flush() throws Exception;

    LuceneResponseWrapper search(String queryString, Map<String, List<String>> facets, AuthCtx user, Options options)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException;

    LuceneResponseWrapper searchInternal(String queryString, Map<String, List<String>> facets, AuthCtx user, Options options, Query additionalFilter)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException;

    /**
     * Unlike search, this takes no Options. Its explain document id is passed alone and may be
     * null.
     */
    LuceneResponseWrapper searchColumn(String query, Map<String, List<String>> facetMap, AuthCtx user, @Nullable String explainDocId)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException;

    LuceneResponseWrapper searchMeaning(String queryString, Map<String, List<String>> facets, AuthCtx user, boolean retryEscaped, @Nullable String explainDocId)
            throws LuceneIndexException, ParseException, IOException;

    LuceneResponseWrapper getListedNonEmptyDashboards(AuthCtx user) throws IOException, LuceneIndexException, DKUSecurityException;

    /**
     * Takes the serialized response together with a function that locates the hits array inside
     * the parsed JSON object, and returns a new serialized string.
     */
    String searchResultPostTreatment(AuthCtx authCtx, Iterable<LuceneResponseWrapper.Hit> hits, String serialized, Function<JsonObject, JsonArray> getHitsArray);

    /** The details of a dataset the caller may read; to be called with no transaction attached. */
    UIDataCatalog.AbstractDatasetDetails getReadableDatasetItemDetails_NT(AuthCtx authCtx, String projectKey, String datasetId) throws Exception;
}
