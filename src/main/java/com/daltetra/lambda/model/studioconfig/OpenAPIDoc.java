package com.daltetra.lambda.model.studioconfig;

/**
 * The OpenAPI description of an endpoint: {@code doc} is the JSON of its path item, generated from
 * the endpoint or written by hand ({@code isManual}); enabled docs go into the package's swagger.json.
 */
public class OpenAPIDoc {
    public String endpointId;
    public boolean enabled;
    public boolean isManual;
    public String doc;
}
