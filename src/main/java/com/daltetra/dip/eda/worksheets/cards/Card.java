/*
 * Worksheet cards compile to a Computation.Multi with a fixed child order, and buildResult reads
 * the MultiResult back by those same indices, so compile and buildResult must change together.
 * CardComputeService calls compile, runs the plan and passes its result back here. buildResult
 * casts without checking, so it expects the result of this same card's plan. registerJSON maps the
 * type strings to subclasses once.
 */
package com.daltetra.dip.eda.worksheets.cards;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.ComputationResult.CorrelationResult;
import com.daltetra.dip.eda.compute.computations.ComputationResult.DescriptiveStatsResult;
import com.daltetra.dip.eda.compute.computations.ComputationResult.HistogramResult;
import com.daltetra.dip.eda.compute.computations.ComputationResult.MultiResult;
import com.daltetra.dip.eda.compute.computations.ComputationResult.QuantilesResult;
import com.daltetra.dip.eda.compute.computations.ComputationResult.TTestResult;
import com.daltetra.dip.utils.JSON;

/**
 * A card of a statistics worksheet, in JSON by its {@code type}: {@code univariate_summary},
 * {@code correlation_matrix}, {@code ttest_1samp}. A card compiles to one computation (its plan),
 * whose result it turns into its own.
 */
public abstract class Card {
    public String type;

    protected Card(String type) {
        this.type = type;
    }

    /** The computation plan of the card. */
    public abstract Computation compile();

    /** The card's result from the result of its plan. */
    public abstract CardResult buildResult(ComputationResult result);

    /**
     * Makes registerJSON run its mapping once; set and read only while holding the class lock.
     */
    private static boolean registered;

    /** Teaches JSON the card types; done once. */
    public static synchronized void registerJSON() {
        if (registered) return;
        registered = true;
        // Keys must equal the type strings each subclass passes to super.
        JSON.registerPolymorphic(Card.class, Map.of("univariate_summary", UnivariateSummaryCard.class,
                "correlation_matrix", CorrelationMatrixCard.class, "ttest_1samp", TTest1SampCard.class), IllegalArgumentException::new);
    }

    /** Descriptive statistics, quantiles and a histogram of one column. */
    public static class UnivariateSummaryCard extends Card {
        public String column;
        public int nbBins = 10;
        /**
         * Defaults to the quartiles; compile hands this same list to Quantiles rather than a copy.
         */
        public List<Double> quantileFreqs = new ArrayList<>(List.of(0.25, 0.5, 0.75));

        public UnivariateSummaryCard() {
            super("univariate_summary");
        }

        @Override
        public Computation compile() {
            // Children are added in the order buildResult reads them: stats at 0, quantiles at 1,
            // histogram at 2.
            Computation.Multi m = new Computation.Multi();
            m.computations.add(new Computation.DescriptiveStats(column));
            m.computations.add(new Computation.Quantiles(column, quantileFreqs));
            m.computations.add(new Computation.Histogram(column, nbBins));
            return m;
        }

        /**
         * The casts fail with ClassCastException if the result did not come from this card's
         * compile.
         */
        @Override
        public CardResult buildResult(ComputationResult result) {
            List<ComputationResult> rs = ((MultiResult) result).results;
            CardResult.UnivariateSummaryCardResult r = new CardResult.UnivariateSummaryCardResult();
            r.column = column;
            r.stats = (DescriptiveStatsResult) rs.get(0);
            r.quantiles = ((QuantilesResult) rs.get(1)).quantiles;
            r.histogram = (HistogramResult) rs.get(2);
            return r;
        }
    }

    /** The correlations of each pair of the columns. */
    public static class CorrelationMatrixCard extends Card {
        public List<String> columns = new ArrayList<>();
        public Computation.Correlation.Method method = Computation.Correlation.Method.PEARSON;

        public CorrelationMatrixCard() {
            super("correlation_matrix");
        }

        @Override
        public Computation compile() {
            Computation.Multi m = new Computation.Multi();
            // Adds one correlation per unordered pair, in row-major order: columns a, b, c give
            // (a,b), (a,c), (b,c); with fewer than two columns the plan is empty.
            for (int i = 0; i < columns.size(); i++) {
                for (int j = i + 1; j < columns.size(); j++) {
                    m.computations.add(new Computation.Correlation(columns.get(i), columns.get(j), method));
                }
            }
            return m;
        }

        @Override
        public CardResult buildResult(ComputationResult result) {
            List<ComputationResult> rs = ((MultiResult) result).results;
            CardResult.CorrelationMatrixCardResult r = new CardResult.CorrelationMatrixCardResult();
            r.columns = columns;
            int n = columns.size();
            r.matrix = new double[n][n];
            // k walks the results in the order compile created them, so these loops must match
            // compile's: for three columns k = 0, 1, 2 fills cells (0,1), (0,2), (1,2) and their
            // mirrors.
            int k = 0;
            for (int i = 0; i < n; i++) {
                // The diagonal is set to 1 without any computation, even for a column with no
                // numbers.
                r.matrix[i][i] = 1;
                for (int j = i + 1; j < n; j++) {
                    r.matrix[i][j] = r.matrix[j][i] = ((CorrelationResult) rs.get(k++)).coefficient;
                }
            }
            return r;
        }
    }

    /** A one-sample t-test of a column's mean, with the column's statistics. */
    public static class TTest1SampCard extends Card {
        public String column;
        public double hypothesizedMean;

        public TTest1SampCard() {
            super("ttest_1samp");
        }

        @Override
        public Computation compile() {
            // Stats at index 0 and the t-test at index 1, as buildResult reads them; both read the
            // column through the same runner, so it is parsed only once.
            Computation.Multi m = new Computation.Multi();
            m.computations.add(new Computation.DescriptiveStats(column));
            m.computations.add(new Computation.TTest1Samp(column, hypothesizedMean));
            return m;
        }

        @Override
        public CardResult buildResult(ComputationResult result) {
            List<ComputationResult> rs = ((MultiResult) result).results;
            CardResult.TTest1SampCardResult r = new CardResult.TTest1SampCardResult();
            r.column = column;
            r.hypothesizedMean = hypothesizedMean;
            r.stats = (DescriptiveStatsResult) rs.get(0);
            TTestResult t = (TTestResult) rs.get(1);
            r.statistic = t.statistic;
            r.pvalue = t.pvalue;
            return r;
        }
    }
}
