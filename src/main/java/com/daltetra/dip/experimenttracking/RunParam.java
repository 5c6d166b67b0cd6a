/*
 * Key/value parameter of a run, sent as an MLflow Param by Run.toMLflowRun.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dip.coremodel.SimpleKeyValue;

public class RunParam extends SimpleKeyValue {
    public RunParam() {
    }

    public RunParam(String key, String value) {
        super(key, value);
    }
}
