/*
 * Shared base of the function endpoints defined by code in the service. Input folders are wrapped
 * in ManagedFolderRef objects, and the code env starts as a fresh CodeEnvSelection.
 */
package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.code.CodeEnvSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * An endpoint that runs a function written in the service: its code, the function's name, its code
 * env and the managed folders it reads.
 */
public abstract class AbstractDSSFunctionEndpointConfig extends DSSLambdaEndpointConfig {
    public static class ManagedFolderRef {
        public String ref;
    }

    public String code;
    public String userFunctionName;
    public List<ManagedFolderRef> inputFolderRefs = new ArrayList<>();
    public CodeEnvSelection envSelection = new CodeEnvSelection();

    /**
     * Returns the envSelection object itself, so changes made through it change this config.
     */
    public CodeEnvSelection getCodeEnvSelection() {
        return envSelection;
    }
}
