/*
 * Holds the method by which an ensemble combines predictions and the ids of the models it
 * combines; the enum tells regression methods from the others.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.ArrayList;
import java.util.List;

/**
 * How an ensemble model combines the predictions of its models.
 */
public class EnsembleParams {
    public enum EnsembleMethod {
        AVERAGE, MEDIAN, LINEAR_MODEL, VOTE, PROBA_AVERAGE, LOGISTIC_MODEL;

        /**
         * VOTE, PROBA_AVERAGE and LOGISTIC_MODEL return false.
         */
        public boolean forRegression() {
            return this == AVERAGE || this == MEDIAN || this == LINEAR_MODEL;
        }
    }

    public EnsembleMethod method;
    public List<String> modelIds = new ArrayList<>();
}
