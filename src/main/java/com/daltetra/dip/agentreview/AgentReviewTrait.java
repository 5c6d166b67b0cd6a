/*
 * Holds a named assertion, with its id, used to judge the agent's answers.
 */
package com.daltetra.dip.agentreview;

/**
 * What an answer of the agent should satisfy, in words the judge LLM reads.
 */
public class AgentReviewTrait {
    public String id;
    public String name;
    public String assertion;
}
