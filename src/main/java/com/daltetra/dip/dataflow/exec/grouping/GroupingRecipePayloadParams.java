package com.daltetra.dip.dataflow.exec.grouping;

/**
 * The JSON payload of a grouping recipe; a payload that does not parse into it is refused.
 */
public class GroupingRecipePayloadParams {
}
