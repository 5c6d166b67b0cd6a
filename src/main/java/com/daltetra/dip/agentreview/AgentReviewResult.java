/*
 * Saved once per test by a run, after the agent has answered and the judge has ruled on every
 * trait of the run.
 */
package com.daltetra.dip.agentreview;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent's answer to one test in a run, and the judge's verdict on each trait.
 */
public class AgentReviewResult {
    public enum Outcome { PASS, FAIL, ERROR }

    public String id;
    public String projectKey;
    public String agentReviewId;
    public String runId;
    public String testId;
    public String query;
    public String reference;
    public String answer;
    /** Why the agent gave no answer. */
    public String error;
    /**
     * Empty when the agent gave no answer, because the judge is not asked then.
     */
    public List<TraitResult> traitResults = new ArrayList<>();
    /** Whether the agent answered and every trait passed. */
    public boolean passed;
    public long time;

    public static class TraitResult {
        public String traitId;
        public String name;
        /**
         * ERROR when the judge call failed or its text held neither PASS nor FAIL.
         */
        public Outcome outcome;
        /** The judge's answer, or why there is none. */
        public String judgeAnswer;
    }
}
