/*
 * A Python custom prediction endpoint as set up in the service: its code, model type, at most one
 * input folder and a code env. The getter returns the envSelection object itself.
 */
package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.code.CodeEnvSelection;

/**
 * A prediction endpoint whose model is Python code, optionally reading a managed folder.
 */
public class DSSCustomPythonPredictionEndpointConfig extends DSSPredictionEndpointConfigBase {
    public String modelType;
    public String code;
    public String inputFolderRef;
    public CodeEnvSelection envSelection = new CodeEnvSelection();

    public CodeEnvSelection getCodeEnvSelection() {
        return envSelection;
    }
}
