package com.daltetra.lambda.model.studioconfig;

/**
 * An R function endpoint.
 */
public class DSSRFunctionEndpointConfig extends AbstractDSSFunctionEndpointConfig {
    public boolean passArgumentsAsList;
}
