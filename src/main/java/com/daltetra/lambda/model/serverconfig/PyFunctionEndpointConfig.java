/*
 * Names the Python function to call, the managed folders it reads and its env. hasCustomResponse
 * defaults to false.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A Python function endpoint: {@code endpoint-<id>/code.py} of the package defines the function.
 */
public class PyFunctionEndpointConfig extends LambdaEndpointConfig {
    public String userFunctionName;
    public boolean hasCustomResponse;
    public List<String> managedFolderRefs = new ArrayList<>();
    public String envName;
}
