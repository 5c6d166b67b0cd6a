/*
 * An R custom prediction endpoint as set up in the service. Besides its code and single input
 * folder, it names the function to call and the argument-passing flag. The getter returns the
 * envSelection object itself.
 */
package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.code.CodeEnvSelection;

/**
 * A prediction endpoint whose model is R code, optionally reading a managed folder.
 */
public class DSSCustomRPredictionEndpointConfig extends DSSPredictionEndpointConfigBase {
    public String modelType;
    public String code;
    public String userFunctionName;
    public boolean passArgumentsAsList;
    public String inputFolderRef;
    public CodeEnvSelection envSelection = new CodeEnvSelection();

    public CodeEnvSelection getCodeEnvSelection() {
        return envSelection;
    }
}
