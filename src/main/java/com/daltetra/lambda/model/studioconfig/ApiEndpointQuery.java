/*
 * q starts as an empty JSON object, so a new query has a body with no fields rather than null.
 */
package com.daltetra.lambda.model.studioconfig;

import com.google.gson.JsonObject;

/**
 * A query of an endpoint: its body {@code q} (the features of a prediction, the lookup keys, the
 * arguments of a function), with a name to show it by.
 */
public class ApiEndpointQuery {
    public String name;
    public JsonObject q = new JsonObject();
}
