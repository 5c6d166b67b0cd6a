/*
 * Names the R function, the passArgumentsAsList flag, the managed folders it reads and its env.
 * The folder list starts empty.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * An R function endpoint: {@code endpoint-<id>/code.R} of the package defines the function.
 */
public class RFunctionEndpointConfig extends LambdaEndpointConfig {
    public String userFunctionName;
    public boolean passArgumentsAsList;
    public List<String> managedFolderRefs = new ArrayList<>();
    public String envName;
}
