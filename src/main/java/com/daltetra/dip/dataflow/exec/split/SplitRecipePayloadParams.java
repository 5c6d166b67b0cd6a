package com.daltetra.dip.dataflow.exec.split;

/**
 * The JSON payload of a split recipe; a payload that does not parse into it is refused.
 */
public class SplitRecipePayloadParams {
}
