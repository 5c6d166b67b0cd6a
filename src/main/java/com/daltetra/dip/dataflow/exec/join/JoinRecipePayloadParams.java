package com.daltetra.dip.dataflow.exec.join;

/**
 * The JSON payload of a join recipe; a payload that does not parse into it is refused.
 */
public class JoinRecipePayloadParams {
}
