/*
 * ok tells which field holds the answer: explanation when true, reason when false.
 */
package com.daltetra.dip.aiexplanations;

/**
 * The outcome of an AI explanation: the text when ok, else the reason there is none.
 */
public class ExplainStuffFrontendResponse {
    public boolean ok;
    public String reason;
    public String explanation;
}
