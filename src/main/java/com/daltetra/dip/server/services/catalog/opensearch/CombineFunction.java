/*
 * Defines how FunctionScoreQuery merges a document's query score with its function score. MULTIPLY
 * is the only mode, and its explain follows the same formula as combine so score explanations show
 * the value that was used.
 */
package com.daltetra.dip.server.services.catalog.opensearch;

import com.daltetra.dss.shadelib.org.apache.lucene.search.Explanation;

/**
 * How a function score query merges the score of its query with the score of its functions.
 */
public enum CombineFunction {
    /** The query score times the function score, the function score capped at maxBoost. */
    MULTIPLY {
        @Override
        public float combine(double queryScore, double funcScore, double maxBoost) {
            // For example, queryScore 2.0, funcScore 3.5 and maxBoost 3.0 give 2.0 × min(3.5, 3.0)
            // = 6.0.
            return (float) (queryScore * Math.min(funcScore, maxBoost));
        }

        @Override
        public Explanation explain(Explanation queryExpl, Explanation funcExpl, float maxBoost) {
            // The cap appears as its own "min of" node, so an explanation shows whether maxBoost
            // cut the function score.
            Explanation boostExpl = Explanation.match(
                    (float) Math.min(funcExpl.getValue().doubleValue(), maxBoost), "min of:",
                    funcExpl, Explanation.match(maxBoost, "maxBoost"));
            return Explanation.match(queryExpl.getValue().floatValue() * boostExpl.getValue().floatValue(),
                    "function score, product of:", queryExpl, boostExpl);
        }
    };

    public abstract float combine(double queryScore, double funcScore, double maxBoost);

    public abstract Explanation explain(Explanation queryExpl, Explanation funcExpl, float maxBoost);
}
