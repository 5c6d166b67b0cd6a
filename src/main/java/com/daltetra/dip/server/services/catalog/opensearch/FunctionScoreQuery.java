/*
 * A Lucene query that keeps the documents of a subquery and rescores them. For each matching
 * document it sums the scores of the functions whose filter also matches it, passes the sum
 * through the ScoreMode, and merges the result with the subquery score through the
 * CombineFunction. createWeight builds the filter weights once. Per segment, FunctionScoreWeight
 * opens fresh filter iterators and leaf functions, which FunctionScorer walks forward together
 * with the subquery. When minScore is set, documents below it are removed through a two-phase
 * iterator, and explain replays the same steps to report a score.
 */
package com.daltetra.dip.server.services.catalog.opensearch;

import com.daltetra.dss.shadelib.org.apache.lucene.index.LeafReaderContext;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.DocIdSetIterator;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Explanation;
import com.daltetra.dss.shadelib.org.apache.lucene.search.IndexSearcher;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.QueryVisitor;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Scorer;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TwoPhaseIterator;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Weight;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Matches the documents of a query and combines their score with the score of functions, each
 * applied to the documents its filter matches.
 */
public class FunctionScoreQuery extends Query {
    /** How the scores of the functions that apply to a document make one function score. */
    public enum ScoreMode {
        /** log10(1 + the sum of the scores). */
        LOG10P_OF_SUM {
            // For example, a sum of 9 gives log10(10) = 1. A document that no filter matches has a
            // sum of 0 and gets 0, so under MULTIPLY its final score is 0.
            @Override
            public double apply(double sum) {
                return Math.log10(1 + sum);
            }
        };

        public abstract double apply(double sum);
    }

    /** A function applied to the documents its filter matches. */
    public static class FilterScoreFunction {
        public final Query filter;
        public final FieldValueFactorFunction function;

        public FilterScoreFunction(Query filter, FieldValueFactorFunction function) {
            this.filter = filter;
            this.function = function;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FilterScoreFunction that = (FilterScoreFunction) o;
            return filter.equals(that.filter) && function.equals(that.function);
        }

        @Override
        public int hashCode() {
            return Objects.hash(filter, function);
        }
    }

    private final Query subQuery;
    private final ScoreMode scoreMode;
    private final FilterScoreFunction[] functions;
    private final CombineFunction combineFunction;
    private final Float minScore;
    private final float maxBoost;

    /** minScore, when not null, drops the documents whose final score is below it. */
    public FunctionScoreQuery(Query subQuery, ScoreMode scoreMode, FilterScoreFunction[] functions,
                              CombineFunction combineFunction, Float minScore, float maxBoost) {
        this.subQuery = subQuery;
        this.scoreMode = scoreMode;
        this.functions = functions;
        this.combineFunction = combineFunction;
        this.minScore = minScore;
        this.maxBoost = maxBoost;
    }

    @Override
    public Query rewrite(IndexSearcher searcher) throws IOException {
        // Only the subquery is rewritten here; filters are rewritten in createWeight. Returning
        // this when nothing changed lets Lucene's rewrite loop stop.
        Query rewritten = subQuery.rewrite(searcher);
        if (rewritten == subQuery) {
            return this;
        }
        return new FunctionScoreQuery(rewritten, scoreMode, functions, combineFunction, minScore, maxBoost);
    }

    // Lucene's ScoreMode is named in full: the nested ScoreMode hides its import.
    @Override
    public Weight createWeight(IndexSearcher searcher, com.daltetra.dss.shadelib.org.apache.lucene.search.ScoreMode luceneScoreMode, float boost) throws IOException {
        // A minScore needs the real score of every document even when the caller asked for no
        // scores, so it forces scoring.
        boolean needsScores = luceneScoreMode.needsScores() || minScore != null;
        Weight subWeight = subQuery.createWeight(searcher, needsScores
                ? com.daltetra.dss.shadelib.org.apache.lucene.search.ScoreMode.COMPLETE
                : com.daltetra.dss.shadelib.org.apache.lucene.search.ScoreMode.COMPLETE_NO_SCORES, boost);
        // Without scores the functions have no effect, so the plain subquery weight is used and no
        // filter is evaluated.
        if (!needsScores) {
            return subWeight;
        }
        Weight[] filterWeights = new Weight[functions.length];
        for (int i = 0; i < functions.length; i++) {
            // Filters only decide whether a function applies, so they are built without scores and
            // with a neutral boost.
            filterWeights[i] = searcher.createWeight(searcher.rewrite(functions[i].filter),
                    com.daltetra.dss.shadelib.org.apache.lucene.search.ScoreMode.COMPLETE_NO_SCORES, 1f);
        }
        return new FunctionScoreWeight(subWeight, filterWeights);
    }

    private class FunctionScoreWeight extends Weight {
        private final Weight subWeight;
        private final Weight[] filterWeights;

        FunctionScoreWeight(Weight subWeight, Weight[] filterWeights) {
            super(FunctionScoreQuery.this);
            this.subWeight = subWeight;
            this.filterWeights = filterWeights;
        }

        /** The iterators of the filters on the segment, null for a filter matching none of it. */
        private DocIdSetIterator[] filterIterators(LeafReaderContext ctx) throws IOException {
            // A null entry is read as "no match" by filterMatches.
            DocIdSetIterator[] ret = new DocIdSetIterator[filterWeights.length];
            for (int i = 0; i < filterWeights.length; i++) {
                Scorer filterScorer = filterWeights[i].scorer(ctx);
                ret[i] = filterScorer == null ? null : filterScorer.iterator();
            }
            return ret;
        }

        /**
         * Built fresh on each call, so every scorer or explain call has its own doc-values cache,
         * which starts before the first document.
         */
        private LeafScoreFunction[] leafFunctions(LeafReaderContext ctx) throws IOException {
            LeafScoreFunction[] ret = new LeafScoreFunction[functions.length];
            for (int i = 0; i < functions.length; i++) {
                ret[i] = functions[i].function.getLeafScoreFunction(ctx);
            }
            return ret;
        }

        @Override
        public Scorer scorer(LeafReaderContext ctx) throws IOException {
            // If the subquery matches nothing in the segment, returning null makes Lucene skip the
            // segment.
            Scorer subScorer = subWeight.scorer(ctx);
            if (subScorer == null) {
                return null;
            }
            return new FunctionScorer(this, subScorer, filterIterators(ctx), leafFunctions(ctx));
        }

        @Override
        public Explanation explain(LeafReaderContext ctx, int doc) throws IOException {
            // A document the subquery does not match is reported as is; functions are never
            // consulted for it.
            Explanation subExpl = subWeight.explain(ctx, doc);
            if (!subExpl.isMatch()) {
                return subExpl;
            }
            // New iterators are needed because these can only move forward, and explain may be
            // asked about any document.
            DocIdSetIterator[] filterIterators = filterIterators(ctx);
            LeafScoreFunction[] leafFunctions = leafFunctions(ctx);
            List<Explanation> functionExpls = new ArrayList<>();
            double sum = 0;
            for (int i = 0; i < functions.length; i++) {
                if (filterMatches(filterIterators[i], doc)) {
                    Explanation functionExpl = leafFunctions[i].explainScore(doc, subExpl);
                    functionExpls.add(Explanation.match(functionExpl.getValue(), "function score, filter: "
                            + functions[i].filter, functionExpl));
                    sum += functionExpl.getValue().doubleValue();
                }
            }
            Explanation funcExpl = Explanation.match((float) scoreMode.apply(sum),
                    "function score, score mode [" + scoreMode.name().toLowerCase() + "]", functionExpls);
            Explanation ret = combineFunction.explain(subExpl, funcExpl, maxBoost);
            // Repeats the minScore test of the two-phase iterator, so a document it would drop is
            // explained as a non-match.
            if (minScore != null && ret.getValue().floatValue() < minScore) {
                return Explanation.noMatch("score below min_score " + minScore, ret);
            }
            return ret;
        }

        @Override
        public boolean isCacheable(LeafReaderContext ctx) {
            // Returning false keeps Lucene's query cache from storing this weight's matches.
            return false;
        }
    }

    /** Whether the filter's iterator matches doc; docs are asked in increasing order. */
    private static boolean filterMatches(DocIdSetIterator it, int doc) throws IOException {
        // For example, an iterator at 3 asked for 7 advances to the first match at or after 7, say
        // 9, and returns false. A later request for 9 does not move it and returns true. Asking
        // for a lower document afterwards would give false, because the iterator cannot go back.
        if (it == null) {
            return false;
        }
        if (it.docID() < doc) {
            it.advance(doc);
        }
        return it.docID() == doc;
    }

    private class FunctionScorer extends Scorer {
        private final Scorer subScorer;
        private final DocIdSetIterator[] filterIterators;
        private final LeafScoreFunction[] leafFunctions;
        /**
         * Caches the score of the current document. With minScore, matches() computes the score
         * and the collector then asks again; the cache also keeps filter iterators and doc values
         * from being advanced twice.
         */
        private int scoredDoc = -1;
        private float score;

        FunctionScorer(Weight weight, Scorer subScorer, DocIdSetIterator[] filterIterators, LeafScoreFunction[] leafFunctions) {
            super(weight);
            this.subScorer = subScorer;
            this.filterIterators = filterIterators;
            this.leafFunctions = leafFunctions;
        }

        @Override
        public float score() throws IOException {
            int doc = subScorer.docID();
            if (doc != scoredDoc) {
                // For example, a subquery score of 2 and two applying functions scoring 4 and 5
                // give a sum of 9 and log10(10) = 1. With maxBoost of at least 1, the final score
                // is 2 × 1 = 2.
                float subScore = subScorer.score();
                double sum = 0;
                for (int i = 0; i < leafFunctions.length; i++) {
                    if (filterMatches(filterIterators[i], doc)) {
                        sum += leafFunctions[i].score(doc, subScore);
                    }
                }
                score = combineFunction.combine(subScore, scoreMode.apply(sum), maxBoost);
                scoredDoc = doc;
            }
            return score;
        }

        @Override
        public int docID() {
            return subScorer.docID();
        }

        @Override
        public DocIdSetIterator iterator() {
            // With minScore, even callers that never use two-phase iteration go through matches(),
            // so documents below the threshold are never returned.
            return minScore == null ? subScorer.iterator() : TwoPhaseIterator.asDocIdSetIterator(twoPhaseIterator());
        }

        @Override
        public TwoPhaseIterator twoPhaseIterator() {
            TwoPhaseIterator subTwoPhase = subScorer.twoPhaseIterator();
            if (minScore == null) {
                return subTwoPhase;
            }
            // When the subquery has no two-phase iterator, its own iterator is the approximation
            // and matches() tests only the score.
            DocIdSetIterator approximation = subTwoPhase == null ? subScorer.iterator() : subTwoPhase.approximation();
            return new TwoPhaseIterator(approximation) {
                @Override
                public boolean matches() throws IOException {
                    // The subquery's own match is checked first, so the costlier score is computed
                    // only for real matches.
                    return (subTwoPhase == null || subTwoPhase.matches()) && score() >= minScore;
                }

                @Override
                public float matchCost() {
                    // Adds one unit of cost per function, on top of the subquery's own match cost.
                    return (subTwoPhase == null ? 0 : subTwoPhase.matchCost()) + leafFunctions.length;
                }
            };
        }

        @Override
        public float getMaxScore(int upTo) {
            // No upper bound is known, so Lucene cannot skip blocks of documents by their maximum
            // score.
            return Float.POSITIVE_INFINITY;
        }
    }

    @Override
    public void visit(QueryVisitor visitor) {
        // Only the subquery is visited, so term-collecting visitors never see the filter queries.
        subQuery.visit(visitor.getSubVisitor(BooleanClause.Occur.MUST, this));
    }

    @Override
    public String toString(String field) {
        return "function score (" + subQuery.toString(field) + ", functions: " + Arrays.stream(functions)
                .map(f -> "{filter(" + f.filter.toString(field) + "), function [" + f.function + "]}").toList() + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (!sameClassAs(o)) return false;
        FunctionScoreQuery that = (FunctionScoreQuery) o;
        // Arrays.equals compares the functions through FilterScoreFunction.equals, which in turn
        // compares the filter and the FieldValueFactorFunction.
        return subQuery.equals(that.subQuery) && scoreMode == that.scoreMode && Arrays.equals(functions, that.functions)
                && combineFunction == that.combineFunction && Objects.equals(minScore, that.minScore) && maxBoost == that.maxBoost;
    }

    @Override
    public int hashCode() {
        return Objects.hash(classHash(), subQuery, scoreMode, Arrays.hashCode(functions), combineFunction, minScore, maxBoost);
    }
}
