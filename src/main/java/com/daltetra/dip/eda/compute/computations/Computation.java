/*
 * Defines the statistical computations a ComputationRunner executes on one in-memory sample. Each
 * subclass reads parsed numeric columns from the runner through numbers or pairs, passes them to a
 * Commons Math estimator and fills the matching ComputationResult subclass. Multi nests other
 * computations and sends each back through runner.compute, so every part shares the runner's
 * parsed-column cache. The type string set by each constructor must equal its key in registerJSON,
 * because JSON reading picks the subclass by that string.
 */
package com.daltetra.dip.eda.compute.computations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.random.EmpiricalDistribution;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.correlation.KendallsCorrelation;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.apache.commons.math3.stat.inference.TTest;

import com.daltetra.dip.eda.compute.computations.ComputationResult.*;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

/**
 * A statistical computation on a sample, in JSON by its {@code type}: {@code descriptive_stats},
 * {@code quantiles}, {@code histogram}, {@code correlation}, {@code ttest_1samp}, and {@code multi}
 * (several at once). Rows with no number in a column are left out of its statistics.
 */
public abstract class Computation {
    /**
     * Discriminator written to JSON; set only by each subclass constructor and mirrored by the
     * type of the result it produces.
     */
    public String type;

    protected Computation(String type) {
        this.type = type;
    }

    /**
     * Each implementation checks its own inputs and throws on the first violation; Multi does not
     * catch, so one failing part aborts the whole Multi.
     */
    public abstract ComputationResult computeOn(ComputationRunner runner);

    /**
     * Makes registerJSON install the polymorphic mapping once; read and written only while holding
     * the class lock.
     */
    private static boolean registered;

    /** Teaches JSON the computation types; done once. */
    public static synchronized void registerJSON() {
        if (registered) return;
        registered = true;
        // Keys must equal the strings the subclass constructors pass to super, or a computation
        // would not read back as the type it was written with.
        JSON.registerPolymorphic(Computation.class, Map.of("descriptive_stats", DescriptiveStats.class, "quantiles", Quantiles.class,
                "histogram", Histogram.class, "correlation", Correlation.class, "ttest_1samp", TTest1Samp.class, "multi", Multi.class), IllegalArgumentException::new);
    }

    /**
     * Shared guard for computations that need at least one value (Quantiles and Histogram): a
     * column whose rows are all empty or non-numeric fails here with a message naming the column.
     */
    static double[] nonEmpty(ComputationRunner runner, String column) {
        double[] v = runner.numbers(column);
        if (v.length == 0) throw ErrorContext.iaef("No numeric value in column '%s'", column);
        return v;
    }

    /** Count, missing, mean, standard deviation, variance, min, max, sum, skewness and kurtosis of a column. */
    public static class DescriptiveStats extends Computation {
        public String column;

        public DescriptiveStats() {
            super("descriptive_stats");
        }

        public DescriptiveStats(String column) {
            this();
            this.column = column;
        }

        /**
         * Uses numbers() without the non-empty guard, so an all-missing column gives count 0 and
         * the library's NaN statistics instead of an error. nbMissing counts rows with no parsed
         * number: 100 rows of which 97 parse give count 97 and nbMissing 3.
         */
        @Override
        public ComputationResult computeOn(ComputationRunner runner) {
            DescriptiveStatistics ds = new DescriptiveStatistics(runner.numbers(column));
            DescriptiveStatsResult r = new DescriptiveStatsResult();
            r.count = ds.getN();
            r.nbMissing = runner.rowCount() - ds.getN();
            r.mean = ds.getMean();
            r.stdDev = ds.getStandardDeviation();
            r.variance = ds.getVariance();
            r.min = ds.getMin();
            r.max = ds.getMax();
            r.sum = ds.getSum();
            r.skewness = ds.getSkewness();
            r.kurtosis = ds.getKurtosis();
            return r;
        }
    }

    /** The values of a column at the given frequencies (0 to 1), interpolated linearly between ranks. */
    public static class Quantiles extends Computation {
        public String column;
        /**
         * Fractions, not percentages; each is checked only when its turn comes in the loop, and
         * one bad value fails the whole computation.
         */
        public List<Double> freqs = new ArrayList<>();

        public Quantiles() {
            super("quantiles");
        }

        public Quantiles(String column, List<Double> freqs) {
            this();
            this.column = column;
            this.freqs = freqs;
        }

        @Override
        public ComputationResult computeOn(ComputationRunner runner) {
            // R_7 places frequency f at rank (n-1)f+1 and interpolates between neighbours: for [1,
            // 2, 3, 4], f = 0.25 gives rank 1.75 and value 1.75, and f = 0.5 gives rank 2.5 and
            // value 2.5.
            Percentile p = new Percentile().withEstimationType(Percentile.EstimationType.R_7);
            double[] v = nonEmpty(runner, column);
            p.setData(v);
            QuantilesResult r = new QuantilesResult();
            for (double f : freqs) {
                if (f < 0 || f > 1) throw ErrorContext.iaef("Quantile frequency %s is not between 0 and 1", f);
                // Percentile.evaluate accepts only percentages above 0, so frequency 0 is answered
                // with the minimum, which is the value R_7 gives at rank 1 anyway.
                r.quantiles.add(new QuantilesResult.Quantile(f, f == 0 ? StatUtils.min(v) : p.evaluate(f * 100)));
            }
            return r;
        }
    }

    /** The counts of a column's values in nbBins bins of equal width from its min to its max. */
    public static class Histogram extends Computation {
        public String column;
        public int nbBins = 10;

        public Histogram() {
            super("histogram");
        }

        public Histogram(String column, int nbBins) {
            this();
            this.column = column;
            this.nbBins = nbBins;
        }

        @Override
        public ComputationResult computeOn(ComputationRunner runner) {
            // Checked before the column is read, so a bad bin count is reported even when the
            // column is also empty.
            if (nbBins < 1) throw ErrorContext.iaef("A histogram needs at least one bin, not %s", nbBins);
            EmpiricalDistribution ed = new EmpiricalDistribution(nbBins);
            ed.load(nonEmpty(runner, column));
            HistogramResult r = new HistogramResult();
            // The first edge is the sample minimum and the rest are the bins' upper bounds, the
            // last being the maximum: values from 0 to 10 in 2 bins give edges [0, 5, 10].
            r.edges.add(ed.getSampleStats().getMin());
            double[] upper = ed.getUpperBounds();
            for (int i = 0; i < nbBins; i++) {
                r.edges.add(upper[i]);
                // Bin statistics share the index order of the upper bounds, so edges[i] and
                // edges[i+1] enclose counts[i].
                r.counts.add(ed.getBinStats().get(i).getN());
            }
            return r;
        }
    }

    /** The correlation coefficient of two columns, over the rows where both have a number. */
    public static class Correlation extends Computation {
        public enum Method { PEARSON, SPEARMAN, KENDALL }

        public String xColumn;
        public String yColumn;
        public Method method = Method.PEARSON;

        public Correlation() {
            super("correlation");
        }

        public Correlation(String xColumn, String yColumn, Method method) {
            this();
            this.xColumn = xColumn;
            this.yColumn = yColumn;
            this.method = method;
        }

        @Override
        public ComputationResult computeOn(ComputationRunner runner) {
            // Only rows where both columns parse are kept, so n can be smaller than either
            // column's own count; p[0] holds the x values and p[1] the matching y values.
            double[][] p = runner.pairs(xColumn, yColumn);
            // The check applies to every method and runs before the method is chosen.
            if (p[0].length < 2) throw ErrorContext.iaef("Columns '%s' and '%s' have fewer than 2 rows with numbers", xColumn, yColumn);
            CorrelationResult r = new CorrelationResult();
            r.n = p[0].length;
            // The switch is exhaustive over Method, so a new Method value needs a case here to
            // compile.
            r.coefficient = switch (method) {
                case PEARSON -> new PearsonsCorrelation().correlation(p[0], p[1]);
                case SPEARMAN -> new SpearmansCorrelation().correlation(p[0], p[1]);
                case KENDALL -> new KendallsCorrelation().correlation(p[0], p[1]);
            };
            return r;
        }
    }

    /** Student's one-sample t-test of a column's mean against a hypothesized mean (two-sided). */
    public static class TTest1Samp extends Computation {
        public String column;
        public double hypothesizedMean;

        public TTest1Samp() {
            super("ttest_1samp");
        }

        public TTest1Samp(String column, double hypothesizedMean) {
            this();
            this.column = column;
            this.hypothesizedMean = hypothesizedMean;
        }

        @Override
        public ComputationResult computeOn(ComputationRunner runner) {
            // Missing values are dropped before counting, so the two-value minimum, which the
            // sample variance needs, applies to parsed numbers only.
            double[] v = runner.numbers(column);
            if (v.length < 2) throw ErrorContext.iaef("A t-test needs at least 2 numbers in column '%s'", column);
            TTest t = new TTest();
            TTestResult r = new TTestResult();
            r.n = v.length;
            // t is (mean - hypothesizedMean) divided by s/sqrt(n): mean 5.5, hypothesized 5, s = 1
            // and n = 4 give t = 0.5 / 0.5 = 1; tTest gives the matching two-sided p-value.
            r.statistic = t.t(hypothesizedMean, v);
            r.pvalue = t.tTest(hypothesizedMean, v);
            return r;
        }
    }

    /** Several computations on the same sample; the results in the same order. */
    public static class Multi extends Computation {
        public List<Computation> computations = new ArrayList<>();

        public Multi() {
            super("multi");
        }

        /**
         * Runs the children through runner.compute in list order and appends each result at the
         * same index, which the cards' buildResult methods rely on.
         */
        @Override
        public ComputationResult computeOn(ComputationRunner runner) {
            MultiResult r = new MultiResult();
            for (Computation c : computations) r.results.add(runner.compute(c));
            return r;
        }
    }
}
