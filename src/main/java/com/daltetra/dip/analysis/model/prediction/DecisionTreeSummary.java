/*
 * A plain holder for one tree as a JSON object with its feature names and classes.
 * TreeEnsembleSummary keeps a list of trees sharing one set of names.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.List;

import com.google.gson.JsonObject;

/**
 * A fitted decision tree, as its model folder's {@code tree.json} holds it.
 */
public class DecisionTreeSummary {
    public List<String> featureNames;
    public List<String> classes;
    public JsonObject tree;

    /** Several trees of one model. */
    public static class TreeEnsembleSummary {
        public List<String> featureNames;
        public List<String> classes;
        public List<JsonObject> trees;
    }
}
