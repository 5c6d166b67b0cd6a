package com.daltetra.dip.mec;

/**
 * What an evaluation of a model tells of itself: the kind of prediction it evaluated, and whether it evaluated an
 * LLM or an agent.
 */
public class AbstractModelEvaluation {
    public String predictionType;
    public String evaluationType;

    public boolean isLLM() {
        return "LLM".equals(evaluationType);
    }

    public boolean isAgent() {
        return "AGENT".equals(evaluationType);
    }
}
