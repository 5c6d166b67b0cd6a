/*
 * Per-column settings record. Role and type default to INPUT and NUMERIC, while the handling
 * options are free strings that stay null until set.
 */
package com.daltetra.dip.analysis.model.preprocessing;

/**
 * How one column of the data is used by an ML task: its role, its type, and how it is handled.
 */
public class FeaturePreprocessingParams {
    public enum Role { INPUT, TARGET, REJECT }
    public enum Type { NUMERIC, CATEGORY, TEXT }

    public String name;
    /**
     * A new record is therefore a numeric input feature until told otherwise.
     */
    public Role role = Role.INPUT;
    public Type type = Type.NUMERIC;
    /** IMPUTE (with missing_impute_with: MEAN, MEDIAN or MODE), DROP_ROW, or NONE (a category of its own). */
    public String missing_handling;
    public String missing_impute_with;
    /** Numeric features: AVGSTD, MINMAX or NONE. */
    public String rescaling;
    /** Categorical features: DUMMIFY. */
    public String category_handling;
    /** Why the guess chose these settings. */
    public String autoReason;
    /**
     * Starts null; the nested class holds a userModified flag and a recorded meaning.
     */
    public FeatureState state;

    /** What the program tracks of a feature between guesses. */
    public static class FeatureState {
        public boolean userModified;
        public String recordedMeaning;
    }
}
