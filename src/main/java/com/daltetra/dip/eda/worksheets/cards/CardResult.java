/*
 * Result holders returned for cards, one subclass per Card subclass with the same type string,
 * filled by Card.buildResult. They keep references to the computation's result objects for
 * statistics, quantiles and histograms instead of copying their values.
 */
package com.daltetra.dip.eda.worksheets.cards;

import java.util.List;

import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.ComputationResult.DescriptiveStatsResult;
import com.daltetra.dip.eda.compute.computations.ComputationResult.HistogramResult;
import com.daltetra.dip.eda.compute.computations.ComputationResult.QuantilesResult;

/**
 * The result of a {@link Card}, with the same {@code type}; when asked, with the raw result of the
 * card's computation plan.
 */
public abstract class CardResult {
    public String type;
    /**
     * Null unless computeResults_NT was asked for it; then it holds the plan's whole result,
     * including the parts already placed in the subclass fields.
     */
    public ComputationResult computationResult;

    protected CardResult(String type) {
        this.type = type;
    }

    public static class UnivariateSummaryCardResult extends CardResult {
        public String column;
        public DescriptiveStatsResult stats;
        public List<QuantilesResult.Quantile> quantiles;
        public HistogramResult histogram;

        public UnivariateSummaryCardResult() {
            super("univariate_summary");
        }
    }

    public static class CorrelationMatrixCardResult extends CardResult {
        public List<String> columns;
        /**
         * Symmetric n-by-n matrix indexed like columns, with 1 on the diagonal.
         */
        public double[][] matrix;

        public CorrelationMatrixCardResult() {
            super("correlation_matrix");
        }
    }

    public static class TTest1SampCardResult extends CardResult {
        public String column;
        public double hypothesizedMean;
        public DescriptiveStatsResult stats;
        public double statistic;
        public double pvalue;

        public TTest1SampCardResult() {
            super("ttest_1samp");
        }
    }
}
