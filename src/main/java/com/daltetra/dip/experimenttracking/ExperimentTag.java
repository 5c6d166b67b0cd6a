/*
 * Key/value pair attached to an experiment, built through the SimpleKeyValue constructor.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dip.coremodel.SimpleKeyValue;

public class ExperimentTag extends SimpleKeyValue {
    public ExperimentTag() {
    }

    public ExperimentTag(String key, String value) {
        super(key, value);
    }
}
