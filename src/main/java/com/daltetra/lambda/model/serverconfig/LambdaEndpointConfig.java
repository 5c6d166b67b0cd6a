/*
 * Base class of the endpoint kinds a package lists, holding the fields every kind shares. Its
 * static block tells the JSON layer which subclass to build for each type value.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.badges.ApiServiceTypeBadges;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An endpoint as a package's config.json holds it, read by the API node. Its JSON form is chosen by
 * its {@code type}.
 */
public abstract class LambdaEndpointConfig {
    public enum EndpointType {
        STD_PREDICTION, STD_CAUSAL_PREDICTION, STD_FORECAST, STD_CLUSTERING, CUSTOM_PREDICTION, CUSTOM_R_PREDICTION,
        DATASETS_LOOKUP, R_FUNCTION, PY_FUNCTION, SQL_QUERY
    }

    static {
        // The four STD_ values all map to PredictionEndpointConfig and differ only in type. Keys
        // are the EndpointType names as strings, so a new enum constant also needs an entry here.
        // Map.ofEntries rejects duplicate keys, so each type is listed only once. The registration
        // runs once, when this class is initialized.
        JSON.registerPolymorphic(LambdaEndpointConfig.class, Map.ofEntries(
                Map.entry("STD_PREDICTION", PredictionEndpointConfig.class),
                Map.entry("STD_CAUSAL_PREDICTION", PredictionEndpointConfig.class),
                Map.entry("STD_FORECAST", PredictionEndpointConfig.class),
                Map.entry("STD_CLUSTERING", PredictionEndpointConfig.class),
                Map.entry("CUSTOM_PREDICTION", CustomPythonPredictionEndpointConfig.class),
                Map.entry("CUSTOM_R_PREDICTION", CustomRPredictionEndpointConfig.class),
                Map.entry("DATASETS_LOOKUP", DatasetsLookupEndpointConfig.class),
                Map.entry("R_FUNCTION", RFunctionEndpointConfig.class),
                Map.entry("PY_FUNCTION", PyFunctionEndpointConfig.class),
                Map.entry("SQL_QUERY", SQLQueryEndpointConfig.class)), IllegalArgumentException::new);
    }

    public String id;
    public EndpointType type;
    public List<String> tags = new ArrayList<>();
    public List<ApiServiceTypeBadges.Badge> typeBadges = new ArrayList<>();
}
