/*
 * A script step that holds an ordered list of processor steps, empty at first.
 */
package com.daltetra.dip.shaker.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of processor steps of a shaker script.
 */
public class GroupScriptStep extends ScriptStep {
    public List<ProcessorScriptStep> steps = new ArrayList<>();
}
