package com.daltetra.dip.shaker.model;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

/**
 * A step of a shaker script, in JSON by its {@code metaType}: one processor, or a group of them.
 */
@PolyJSON(value = {@Mapping(value = ProcessorScriptStep.class, type = "PROCESSOR"), @Mapping(value = GroupScriptStep.class, type = "GROUP")},
        typeProperty = "metaType")
public abstract class ScriptStep {
}
