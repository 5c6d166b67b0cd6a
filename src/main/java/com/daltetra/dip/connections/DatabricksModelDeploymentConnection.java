package com.daltetra.dip.connections;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.utils.ErrorContext;

/**
 * A connection to a Databricks workspace that models are registered in (its MLflow model registry), by the URL of
 * the workspace and a personal access token.
 */
public class DatabricksModelDeploymentConnection extends DSSConnection {
    public static final String TYPE = "DatabricksModelDeployment";

    public static class DatabricksParams {
        /** For example {@code https://workspace.cloud.databricks.com}. */
        public String host;
        public String personalAccessToken;
    }

    public DatabricksParams params = new DatabricksParams();

    public DatabricksModelDeploymentConnection() {
        super(TYPE);
    }

    @Override
    public void validate() {
        if (params == null || StringUtils.isBlank(params.host)) throw ErrorContext.iae("Missing 'params.host'");
        if (!params.host.startsWith("http://") && !params.host.startsWith("https://")) throw ErrorContext.iaef("Not an HTTP URL: %s", params.host);
    }
}
