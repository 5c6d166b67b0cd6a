package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig.EndpointType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An endpoint of an API service as it is designed in a project. Its JSON form is chosen by its
 * {@code type}; the packager turns it into the endpoint of a package.
 */
public abstract class DSSLambdaEndpointConfig {
    static {
        JSON.registerPolymorphic(DSSLambdaEndpointConfig.class, Map.ofEntries(
                Map.entry("STD_PREDICTION", DSSPredictionEndpointConfig.class),
                Map.entry("STD_CAUSAL_PREDICTION", DSSPredictionEndpointConfig.class),
                Map.entry("STD_FORECAST", DSSPredictionEndpointConfig.class),
                Map.entry("STD_CLUSTERING", DSSPredictionEndpointConfig.class),
                Map.entry("CUSTOM_PREDICTION", DSSCustomPythonPredictionEndpointConfig.class),
                Map.entry("CUSTOM_R_PREDICTION", DSSCustomRPredictionEndpointConfig.class),
                Map.entry("DATASETS_LOOKUP", DSSDatasetsLookupEndpointConfig.class),
                Map.entry("R_FUNCTION", DSSRFunctionEndpointConfig.class),
                Map.entry("PY_FUNCTION", DSSPyFunctionEndpointConfig.class),
                Map.entry("SQL_QUERY", DSSSQLQueryEndpointConfig.class)), IllegalArgumentException::new);
    }

    public String id;
    public EndpointType type;
    public String description;
    public List<String> tags = new ArrayList<>();
    public OpenAPIDoc openAPI;
    public List<ApiEndpointQuery> testQueries = new ArrayList<>();
}
