package com.daltetra.dip.dataflow.exec.window;

/**
 * The JSON payload of a window recipe; a payload that does not parse into it is refused.
 */
public class WindowRecipePayloadParams {
}
