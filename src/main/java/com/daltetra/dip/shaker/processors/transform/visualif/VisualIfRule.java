/*
 * Holds the parameter class of the visual-if processor, which wraps one branch description that
 * starts empty.
 */
package com.daltetra.dip.shaker.processors.transform.visualif;

/**
 * The shaker processor that applies the actions of the first branch of a visual if whose condition holds.
 */
public class VisualIfRule {
    public static class Parameter {
        public VisualIfDesc visualIfDesc = new VisualIfDesc();
    }
}
