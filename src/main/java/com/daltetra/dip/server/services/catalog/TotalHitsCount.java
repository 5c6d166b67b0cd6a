/*
 * A search's hit count and its relation as strings, serialized as the "total" object of the hits
 * JSON.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dss.shadelib.org.apache.lucene.search.TotalHits;

/**
 * The number of documents a search matched; {@code relation} tells whether it is exact ("eq") or a
 * lower bound ("gte").
 */
public class TotalHitsCount {
    public long value;
    public String relation;

    public TotalHitsCount(long value) {
        this.value = value;
        this.relation = "eq";
    }

    public TotalHitsCount(TotalHits totalHits) {
        this.value = totalHits.value;
        // Lucene's EQUAL_TO becomes "eq"; its other relation, GREATER_THAN_OR_EQUAL_TO, becomes
        // "gte".
        this.relation = totalHits.relation == TotalHits.Relation.EQUAL_TO ? "eq" : "gte";
    }
}
