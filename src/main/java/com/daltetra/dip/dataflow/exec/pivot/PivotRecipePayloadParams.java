package com.daltetra.dip.dataflow.exec.pivot;

/**
 * The JSON payload of a pivot recipe; a payload that does not parse into it is refused.
 */
public class PivotRecipePayloadParams {
}
