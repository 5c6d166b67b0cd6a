package com.daltetra.dip.server.services.catalog.opensearch;

import com.daltetra.dss.shadelib.org.apache.lucene.search.Explanation;

import java.io.IOException;

/**
 * Scorer for a leaf segment
 */
public abstract class LeafScoreFunction
{
    /**
     * Returns the score corresponding to the parentScore
     * @param doc the index of the object
     * @param parentScore the score from the parent query
     */
    public abstract double score(int doc, float parentScore) throws IOException;

    /**
     * Returns the explanation corresponding to the parentExplanation
     * @param doc the index of the object
     * @param parentExplanation the explanation from the parent query
     */
    public abstract Explanation explainScore(int doc, Explanation parentExplanation)
            throws IOException;

}
