package com.daltetra.dip.dataflow.exec.topn;

/**
 * The JSON payload of a topn recipe; a payload that does not parse into it is refused.
 */
public class TopNRecipePayloadParams {
}
