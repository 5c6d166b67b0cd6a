/*
 * By default the backend is PY_MEMORY and the ExecutionParams' envName is null.
 */
package com.daltetra.dip.analysis.model.core;

import com.daltetra.dip.analysis.model.MLTask;

/**
 * How a trained model is run: its backend, and the code env it runs in (null: the built-in one).
 */
public class ResolvedCoreParams {
    public static class ExecutionParams {
        public String envName;
    }

    public MLTask.BackendType backendType = MLTask.BackendType.PY_MEMORY;
    public ExecutionParams executionParams = new ExecutionParams();
}
