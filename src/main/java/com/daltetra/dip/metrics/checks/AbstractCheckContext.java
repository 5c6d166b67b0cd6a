/*
 * Defines the outcome levels of data-quality checks and how two outcomes combine into the worse
 * one.
 */
package com.daltetra.dip.metrics.checks;

/**
 * What checks of data quality share: the outcomes they give.
 */
public abstract class AbstractCheckContext {
    /** From best to worst: OK, WARNING, ERROR; EMPTY when nothing was checked. */
    public enum CheckOutcome {
        EMPTY, OK, WARNING, ERROR;

        /** The worse of the two; EMPTY counts as the best. */
        public CheckOutcome worst(CheckOutcome other) {
            // Compares by declaration order, and a null or equal other keeps this; for example,
            // OK.worst(WARNING) gives WARNING and ERROR.worst(null) gives ERROR.
            return other == null || other.ordinal() <= ordinal() ? this : other;
        }
    }
}
