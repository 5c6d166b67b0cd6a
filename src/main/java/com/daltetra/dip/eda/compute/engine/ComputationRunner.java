/*
 * Gives computations numeric views of one Sample. A column is parsed on first request into a
 * Double array aligned with the sample's rows and cached by name; numbers and pairs then filter it
 * into plain double arrays. compute only dispatches to the computation, which calls back into
 * numbers, pairs and rowCount, so nested computations reuse the same cache. close empties the
 * cache.
 */
package com.daltetra.dip.eda.compute.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.sampling.Sample;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Runs computations on one sample, in the JVM. The numbers of a column are parsed once and kept
 * until the runner is closed.
 */
public class ComputationRunner implements AutoCloseable {
    private final Sample sample;
    /**
     * Maps a column name to its per-row values, null where a row has no number; filled lazily by
     * column and emptied by close.
     */
    private final Map<String, Double[]> parsed = new HashMap<>();

    public ComputationRunner(Sample sample) {
        this.sample = sample;
    }

    public ComputationResult compute(Computation computation) {
        return computation.computeOn(this);
    }

    public int rowCount() {
        return sample.rows.size();
    }

    /** The column's value in each row as a number; null where it is empty or not a number. */
    private Double[] column(String name) {
        // An unknown column throws inside computeIfAbsent, so nothing is cached for it and every
        // later request fails the same way.
        return parsed.computeIfAbsent(name, n -> {
            int idx = sample.columns.indexOf(n);
            if (idx < 0) throw ErrorContext.iaef("Unknown column '%s' (columns: %s)", n, sample.columns);
            Double[] ret = new Double[sample.rows.size()];
            for (int i = 0; i < ret.length; i++) {
                String[] row = sample.rows.get(i);
                // A row shorter than the header counts as empty for the columns it lacks.
                String v = idx < row.length ? row[idx] : null;
                try {
                    // Values are trimmed before parsing, so " 2.5 " reads as 2.5, while null, ""
                    // and "abc" all become null.
                    ret[i] = v == null || v.isBlank() ? null : Double.valueOf(v.trim());
                } catch (NumberFormatException e) {
                    ret[i] = null;
                }
            }
            return ret;
        });
    }

    /** The numbers of the column, rows with no number left out. */
    public double[] numbers(String name) {
        List<Double> ret = new ArrayList<>();
        for (Double d : column(name)) if (d != null) ret.add(d);
        return ret.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /** The numbers of both columns in the rows where both have one: [x values, y values]. */
    public double[][] pairs(String x, String y) {
        Double[] xs = column(x);
        Double[] ys = column(y);
        List<double[]> ret = new ArrayList<>();
        // Rows are collected as pairs first so that x and y stay aligned: xs [1, null, 3] with ys
        // [4, 5, null] give [[1], [4]].
        for (int i = 0; i < xs.length; i++) if (xs[i] != null && ys[i] != null) ret.add(new double[] {xs[i], ys[i]});
        return new double[][] {ret.stream().mapToDouble(p -> p[0]).toArray(), ret.stream().mapToDouble(p -> p[1]).toArray()};
    }

    @Override
    public void close() {
        parsed.clear();
    }
}
