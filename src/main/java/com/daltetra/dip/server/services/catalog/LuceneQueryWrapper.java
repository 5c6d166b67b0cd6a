/*
 * Collects the parts of one search as it is built: setters fill the main query and post filter,
 * requested types and facets accumulate in insertion order, and getTopDocsCollectorQuery combines
 * the two queries for collecting hits.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One search: its main query, the post filter of the requested facet values, the requested types
 * and, per facet to count, the filter of the other facets (null when none).
 */
public class LuceneQueryWrapper {
    private Query query;
    private Query postFilterQuery;
    /**
     * A set, so a type added twice counts once.
     */
    private final Set<IndexableType> requestedTypes = new LinkedHashSet<>();
    private final Map<String, BooleanQuery> facetsQueriesMap = new LinkedHashMap<>();

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public Query getPostFilterQuery() {
        return postFilterQuery;
    }

    public void setPostFilterQuery(Query postFilterQuery) {
        this.postFilterQuery = postFilterQuery;
    }

    /** The query the hits are collected with: the main query, filtered by the post filter. */
    public Query getTopDocsCollectorQuery() {
        // Without a post filter the main query is used as is. With one, the filter becomes a
        // FILTER clause, which narrows the hits without adding to their score, so scores come from
        // the main query alone.
        if (postFilterQuery == null) {
            return query;
        }
        return new BooleanQuery.Builder()
                .add(query, BooleanClause.Occur.MUST)
                .add(postFilterQuery, BooleanClause.Occur.FILTER)
                .build();
    }

    public void addRequestedType(IndexableType type) {
        requestedTypes.add(type);
    }

    public Set<IndexableType> getRequestedTypes() {
        return requestedTypes;
    }

    public void addFacet(String field) {
        // Null marks a facet with no other-facet filter; adding the same field again replaces its
        // earlier filter.
        facetsQueriesMap.put(field, null);
    }

    public void addFacet(String field, BooleanQuery otherFacetsFilter) {
        facetsQueriesMap.put(field, otherFacetsFilter);
    }

    public Map<String, BooleanQuery> getFacetsQueriesMap() {
        return facetsQueriesMap;
    }
}
