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
    int MAX_RESULTS = 100;

    /** Search choices; each {@code with*} gives a changed copy. */
    class Options {
        private boolean accurateTotalHits;
        private boolean aggregations = true;
        private boolean highlightDisabled;
        private String explainDocId;
        private String explainDocType;
        private int maxSize = MAX_RESULTS;

        public static Options getDefaultOptions() {
            return new Options();
        }

        private Options copy() {
            Options o = new Options();
            o.accurateTotalHits = accurateTotalHits;
            o.aggregations = aggregations;
            o.highlightDisabled = highlightDisabled;
            o.explainDocId = explainDocId;
            o.explainDocType = explainDocType;
            o.maxSize = maxSize;
            return o;
        }

        public Options withAccurateTotalHits(boolean accurate) {
            Options o = copy();
            o.accurateTotalHits = accurate;
            return o;
        }

        public Options withAggregations(boolean aggregations) {
            Options o = copy();
            o.aggregations = aggregations;
            return o;
        }

        public Options withHighlightDisabled(boolean disabled) {
            Options o = copy();
            o.highlightDisabled = disabled;
            return o;
        }

        public Options withExplainDocId(String docId) {
            Options o = copy();
            o.explainDocId = docId;
            return o;
        }

        public Options withExplainDocType(String docType) {
            Options o = copy();
            o.explainDocType = docType;
            return o;
        }

        /** -1 (or any size below 1) keeps the default, MAX_RESULTS. */
        public Options withMaxSize(int maxSize) {
            Options o = copy();
            o.maxSize = maxSize > 0 ? maxSize : MAX_RESULTS;
            return o;
        }

        public boolean needsAccurateTotalHits() {
            return accurateTotalHits;
        }

        public boolean needsAggregation() {
            return aggregations;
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

        public int getMaxSize() {
            return maxSize;
        }
    }

    void flush() throws Exception;

    LuceneResponseWrapper search(String queryString, Map<String, List<String>> facets, AuthCtx user, Options options)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException;

    LuceneResponseWrapper searchInternal(String queryString, Map<String, List<String>> facets, AuthCtx user, Options options, Query additionalFilter)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException;

    LuceneResponseWrapper searchColumn(String query, Map<String, List<String>> facetMap, AuthCtx user, @Nullable String explainDocId)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException;

    LuceneResponseWrapper searchMeaning(String queryString, Map<String, List<String>> facets, AuthCtx user, boolean retryEscaped, @Nullable String explainDocId)
            throws LuceneIndexException, ParseException, IOException;

    LuceneResponseWrapper getListedNonEmptyDashboards(AuthCtx user) throws IOException, LuceneIndexException, DKUSecurityException;

    String searchResultPostTreatment(AuthCtx authCtx, Iterable<LuceneResponseWrapper.Hit> hits, String serialized, Function<JsonObject, JsonArray> getHitsArray);

    UIDataCatalog.AbstractDatasetDetails getReadableDatasetItemDetails_NT(AuthCtx authCtx, String projectKey, String datasetId) throws Exception;
}
