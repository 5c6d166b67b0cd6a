/*
 * Holds the parameter class of the grok processor, which carries only the pattern text.
 */
package com.daltetra.dip.shaker.processors.expr;

/**
 * The shaker processor that extracts columns from a text column with a grok pattern.
 */
public class GrokProcessor {
    public static class Parameter {
        public String grokPattern;
    }
}
