/*
 * Plain result holder: the version's ids, and two flags that default to false.
 */
package com.daltetra.dip.externalml.mlflow;

/**
 * The saved model version made from an MLflow model, and what was done with it.
 */
public class MLflowModelDeployResult {
    public String projectKey;
    public String savedModelId;
    public String versionId;
    public String fullModelId;
    public boolean activated;
    public boolean evaluated;
}
