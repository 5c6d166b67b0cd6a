/*
 * Describes the branches of a visual if as plain data: one if branch, an ordered list of else-if
 * branches and the else actions. Each action holds a formula, and every list starts empty.
 */
package com.daltetra.dip.shaker.processors.transform.visualif;

import java.util.ArrayList;
import java.util.List;

/**
 * A visual if: the actions of its if branch, of each else-if branch in turn, and of its else.
 */
public class VisualIfDesc {
    public static class Action {
        public String formula;
    }

    public static class IfThen {
        public List<Action> actions = new ArrayList<>();
    }

    public IfThen ifThen = new IfThen();
    public List<IfThen> elseIfThens = new ArrayList<>();
    public List<Action> elseActions = new ArrayList<>();
}
