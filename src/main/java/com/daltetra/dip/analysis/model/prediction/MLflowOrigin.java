/*
 * Plain data holder for the origin of a deployed model version. It can be filled field by field
 * after the empty constructor, or all at once with the four-argument one.
 */
package com.daltetra.dip.analysis.model.prediction;

/**
 * Where a saved model version deployed from experiment tracking comes from: the run, its artifacts and
 * the model's folder in them.
 */
public class MLflowOrigin {
    public String experimentId;
    public String runId;
    public String artifactUri;
    public String modelSubfolder;

    public MLflowOrigin() {
    }

    public MLflowOrigin(String experimentId, String runId, String artifactUri, String modelSubfolder) {
        this.experimentId = experimentId;
        this.runId = runId;
        this.artifactUri = artifactUri;
        this.modelSubfolder = modelSubfolder;
    }
}
