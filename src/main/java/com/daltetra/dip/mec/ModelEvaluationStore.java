package com.daltetra.dip.mec;

/**
 * A model evaluation store's settings, stored as {@code config/projects/<KEY>/model_evaluation_stores/<id>.json}.
 */
public class ModelEvaluationStore {
    public String projectKey;
    public String id;
    public String name;
}
