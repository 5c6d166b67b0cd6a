package com.daltetra.dip.dataflow.exec.vstack;

/**
 * The JSON payload of a vstack recipe; a payload that does not parse into it is refused.
 */
public class VStackRecipePayloadParams {
}
