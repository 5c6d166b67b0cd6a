/*
 * Key/value tag of a run, sent as an MLflow RunTag by Run.toMLflowRun.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dip.coremodel.SimpleKeyValue;

public class RunTag extends SimpleKeyValue {
    public RunTag() {
    }

    public RunTag(String key, String value) {
        super(key, value);
    }
}
