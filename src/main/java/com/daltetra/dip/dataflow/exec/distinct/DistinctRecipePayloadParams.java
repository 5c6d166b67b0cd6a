package com.daltetra.dip.dataflow.exec.distinct;

/**
 * The JSON payload of a distinct recipe; a payload that does not parse into it is refused.
 */
public class DistinctRecipePayloadParams {
}
