/*
 * Result holders returned to the caller, one subclass per Computation subclass. Each sets the same
 * type string as its computation in its constructor, so serialized results can be told apart.
 * Computations fill the public fields directly, and MultiResult keeps nested results in the order
 * of the Multi's computations.
 */
package com.daltetra.dip.eda.compute.computations;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a {@link Computation}, with the same {@code type}.
 */
public abstract class ComputationResult {
    public String type;

    protected ComputationResult(String type) {
        this.type = type;
    }

    public static class DescriptiveStatsResult extends ComputationResult {
        /**
         * Numbers actually used; nbMissing is the sample's row count minus this value.
         */
        public long count;
        public long nbMissing;
        public double mean;
        public double stdDev;
        public double variance;
        public double min;
        public double max;
        public double sum;
        public double skewness;
        public double kurtosis;

        public DescriptiveStatsResult() {
            super("descriptive_stats");
        }
    }

    public static class QuantilesResult extends ComputationResult {
        public static class Quantile {
            public double freq;
            public double value;

            public Quantile(double freq, double value) {
                this.freq = freq;
                this.value = value;
            }
        }

        /**
         * One entry per requested frequency, in request order, pairing each frequency with its
         * value.
         */
        public List<Quantile> quantiles = new ArrayList<>();

        public QuantilesResult() {
            super("quantiles");
        }
    }

    /** nbBins + 1 edges, and the count of each bin (a bin holds its upper edge). */
    public static class HistogramResult extends ComputationResult {
        /**
         * Holds one more element than counts: edges[0] is the minimum and edges[i+1] is the upper
         * edge of bin i.
         */
        public List<Double> edges = new ArrayList<>();
        public List<Long> counts = new ArrayList<>();

        public HistogramResult() {
            super("histogram");
        }
    }

    public static class CorrelationResult extends ComputationResult {
        public double coefficient;
        /**
         * Rows where both columns had a number, not the sample's row count.
         */
        public long n;

        public CorrelationResult() {
            super("correlation");
        }
    }

    public static class TTestResult extends ComputationResult {
        public double statistic;
        public double pvalue;
        public long n;

        public TTestResult() {
            super("ttest_1samp");
        }
    }

    public static class MultiResult extends ComputationResult {
        /**
         * Each result sits at the index of the computation that produced it in Multi.computations.
         */
        public List<ComputationResult> results = new ArrayList<>();

        public MultiResult() {
            super("multi");
        }
    }
}
