package com.daltetra.dip.dataflow.exec.sort;

/**
 * The JSON payload of a sort recipe; a payload that does not parse into it is refused.
 */
public class SortRecipePayloadParams {
}
