package com.daltetra.lambda.model.studioconfig;

/**
 * A Python function endpoint.
 */
public class DSSPyFunctionEndpointConfig extends AbstractDSSFunctionEndpointConfig {
    public boolean hasCustomResponse;
}
