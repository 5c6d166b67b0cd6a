/*
 * One left join from query fields to a dataset resource. on lists the key pairs and columnsMapping
 * names the fetched columns. Three enums choose what happens when a key is missing, when no row
 * matches and when several rows match.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A lookup in a dataset resource: the rows whose {@code on} columns equal the query's values give the
 * columns of {@code columnsMapping} (dataset column to output name).
 */
public class PredictionFeaturesLeftJoinMapping {
    public enum MissingLookupKeyBehavior { NULL, FAIL }
    public enum NotFoundBehavior { NULL, FAIL }
    public enum MultiMatchBehavior { KEEP_FIRST, FAIL }

    /** One lookup key: the query's field {@code queryName} matched against the dataset column {@code column}. */
    public static class LookupKey {
        public String queryName;
        public String column;
    }

    public String lookupResource;
    public List<LookupKey> on = new ArrayList<>();
    /**
     * LinkedHashMap keeps the columns in the order they were put in.
     */
    public Map<String, String> columnsMapping = new LinkedHashMap<>();
    /**
     * The defaults are lenient: NULL for a missing key or no match, and KEEP_FIRST for several
     * matches.
     */
    public MissingLookupKeyBehavior missingLookupKeyBehavior = MissingLookupKeyBehavior.NULL;
    public NotFoundBehavior notFoundBehavior = NotFoundBehavior.NULL;
    public MultiMatchBehavior multimatchBehavior = MultiMatchBehavior.KEEP_FIRST;
}
