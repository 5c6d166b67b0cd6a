/*
 * Scores a document from a numeric doc-values field, for use as one of FunctionScoreQuery's
 * filtered functions. getLeafScoreFunction binds the field's values for one segment and returns an
 * object whose score and explainScore share one cached read per document. equals and hashCode
 * cover every setting, because FunctionScoreQuery compares its functions through them.
 */
package com.daltetra.dip.server.services.catalog.opensearch;

import com.daltetra.dss.shadelib.org.apache.lucene.index.DocValues;
import com.daltetra.dss.shadelib.org.apache.lucene.index.LeafReaderContext;
import com.daltetra.dss.shadelib.org.apache.lucene.index.NumericDocValues;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Explanation;

import java.io.IOException;
import java.util.Objects;

/**
 * Scores a document by a numeric field: modifier(factor * value), with the missing value standing
 * in for a document without the field.
 */
public class FieldValueFactorFunction {
    /**
     * NONE is the only modifier and returns its input unchanged, so a score is simply factor ×
     * value.
     */
    public enum Modifier {
        NONE {
            @Override
            public double apply(double n) {
                return n;
            }
        };

        public abstract double apply(double n);
    }

    private final String field;
    private final float boostFactor;
    private final Modifier modifier;
    /**
     * Boxed so that null can mean "no default value".
     */
    private final Double missing;

    /** A null missing value fails the scoring of a document without the field. */
    public FieldValueFactorFunction(String field, float boostFactor, Modifier modifier, Double missing) {
        this.field = field;
        this.boostFactor = boostFactor;
        this.modifier = modifier;
        this.missing = missing;
    }

    /** Reads the field's doc values of the segment; docs must be asked in increasing order. */
    public LeafScoreFunction getLeafScoreFunction(LeafReaderContext ctx) throws IOException {
        // Lucene returns an empty instance when the segment has no such field, so every document
        // of that segment takes the missing path.
        final NumericDocValues values = DocValues.getNumeric(ctx.reader(), field);
        return new LeafScoreFunction() {
            // Caches the last document read. Doc values move forward only, so score and
            // explainScore on the same document must not advance twice; starting at -1 forces a
            // read on the first call.
            private int lastDoc = -1;
            private boolean lastHasValue;

            @Override
            public double score(int doc, float parentScore) throws IOException {
                // For example, factor 2 and a stored value of 5 give 10.0. A document without the
                // field and missing = 1.0 gives 2.0.
                return modifier.apply(boostFactor * value(doc));
            }

            @Override
            public Explanation explainScore(int doc, Explanation parentExplanation) throws IOException {
                double value = value(doc);
                return Explanation.match((float) modifier.apply(boostFactor * value),
                        "field value function: " + modifier.name().toLowerCase() + "(doc['" + field + "'].value * factor=" + boostFactor + ")",
                        Explanation.match((float) value, "doc['" + field + "'].value"));
            }

            private double value(int doc) throws IOException {
                if (doc != lastDoc) {
                    lastHasValue = values.advanceExact(doc);
                    lastDoc = doc;
                }
                if (lastHasValue) {
                    // The value is stored as a long and widened to double here.
                    return values.longValue();
                }
                // With no default, a document without the field aborts the scoring of the whole
                // search with this exception.
                if (missing == null) {
                    throw new IllegalStateException("Missing value for field [" + field + "]");
                }
                return missing;
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FieldValueFactorFunction that = (FieldValueFactorFunction) o;
        return boostFactor == that.boostFactor && field.equals(that.field) && modifier == that.modifier
                && Objects.equals(missing, that.missing);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, boostFactor, modifier, missing);
    }

    @Override
    public String toString() {
        return "field_value_factor(" + field + ", factor=" + boostFactor + ", modifier=" + modifier + ", missing=" + missing + ")";
    }
}
