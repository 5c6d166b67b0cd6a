/*
 * Plain record linking a run, an artifact folder and a creation time.
 */
package com.daltetra.dip.experimenttracking;

/**
 * A model logged by a run, in the folder {@code artifactPath} of the run's artifacts.
 */
public class Model {
    public String runId;
    public String artifactPath;
    public long creationTime;
}
