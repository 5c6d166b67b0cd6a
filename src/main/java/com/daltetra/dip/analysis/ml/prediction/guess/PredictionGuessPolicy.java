/*
 * Names the guess policies. MLTask keeps its guessPolicy as a plain string rather than as this
 * type.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

/**
 * Which algorithms the guess of a prediction task enables: the default pair, a simple formula (linear or logistic
 * regression), a decision tree, or the best-performing tree ensembles.
 */
public enum PredictionGuessPolicy {
    DEFAULT, SIMPLE_FORMULA, DECISION_TREE, PERFORMANCE
}
