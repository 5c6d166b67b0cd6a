package com.daltetra.lambda.model.studioconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * An endpoint that runs parameterized SQL queries on a connection.
 */
public class DSSSQLQueryEndpointConfig extends DSSLambdaEndpointConfig {
    public static class DSSSQLQueryEndpointQuery {
        public String query;
        public List<String> inputParameters = new ArrayList<>();
    }

    public String connection;
    public List<DSSSQLQueryEndpointQuery> queries = new ArrayList<>();
}
