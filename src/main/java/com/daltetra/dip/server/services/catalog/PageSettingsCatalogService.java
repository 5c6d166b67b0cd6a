/*
 * Contract for searching the settings pages a user may see. A call takes the query text, a map of
 * facet names to lists of values, the user's AuthCtx, a retryEscaped flag and an immutable Options
 * holder, and returns a LuceneResponseWrapper that the caller serializes.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Search of the settings pages the user may see.
 */
public interface PageSettingsCatalogService {

    /**
     * Failures in query parsing, index reading and the user check surface as the checked
     * exceptions declared here.
     */
    LuceneResponseWrapper search(String queryString, Map<String, List<String>> inputFacets, AuthCtx user, boolean retryEscaped,
            Options options) throws IOException, ParseException, DKUSecurityException;

    /** How many pages at most, the project whose pages are searched (none for instance pages), and whether scopes are counted. */
    class Options {
        private final int maxSize;
        /**
         * Null or absent when instance pages are searched, as the doc above says.
         */
        private final String projectKey;
        private final boolean needsAggregation;

        public Options(int maxSize, String projectKey, boolean needsAggregation) {
            this.maxSize = maxSize;
            this.projectKey = projectKey;
            this.needsAggregation = needsAggregation;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public String getProjectKey() {
            return projectKey;
        }

        public boolean needsAggregation() {
            return needsAggregation;
        }
    }
}
