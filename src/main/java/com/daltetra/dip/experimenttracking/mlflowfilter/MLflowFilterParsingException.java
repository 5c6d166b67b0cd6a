/*
 * Checked exception whose message says which token or rule a filter broke.
 */
package com.daltetra.dip.experimenttracking.mlflowfilter;

/**
 * A search filter that does not follow the MLflow search syntax.
 */
public class MLflowFilterParsingException extends Exception {
    public MLflowFilterParsingException(String message) {
        super(message);
    }
}
