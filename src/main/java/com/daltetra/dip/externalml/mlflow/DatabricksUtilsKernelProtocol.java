/*
 * Holds the registration answer: the registered model's name and version, with an experiment id,
 * run id and artifact path.
 */
package com.daltetra.dip.externalml.mlflow;

/**
 * What the registration of a model in a Databricks model registry answers.
 */
public class DatabricksUtilsKernelProtocol {
    public static class RequestModelRegistrationResponse {
        public String modelName;
        public String version;
        public String experimentId;
        public String runId;
        public String artifactPath;
    }
}
