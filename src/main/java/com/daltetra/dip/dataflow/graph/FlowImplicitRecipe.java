/*
 * A runnable with only a location, which tagging sees as a recipe.
 */
package com.daltetra.dip.dataflow.graph;

import com.daltetra.dip.util.AnyLoc;

/**
 * An implicit recipe (a build step no recipe file describes) in the flow.
 */
public class FlowImplicitRecipe extends FlowRunnable {
    public FlowImplicitRecipe(AnyLoc loc) {
        super(loc);
    }
}
