/*
 * A connection name and an ordered list of queries, each with its SQL text and the names of its
 * input parameters.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * An endpoint that runs parameterized SQL queries on a connection.
 */
public class SQLQueryEndpointConfig extends LambdaEndpointConfig {
    public static class SQLQuery {
        public String query;
        public List<String> inputParameters = new ArrayList<>();
    }

    public String connection;
    public List<SQLQuery> queries = new ArrayList<>();
}
