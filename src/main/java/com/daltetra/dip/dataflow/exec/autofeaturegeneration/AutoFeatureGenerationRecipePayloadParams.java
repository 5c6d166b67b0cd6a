package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

/**
 * The JSON payload of a generate_features recipe; a payload that does not parse into it is refused.
 */
public class AutoFeatureGenerationRecipePayloadParams {
}
