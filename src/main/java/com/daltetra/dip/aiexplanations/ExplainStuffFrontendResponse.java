// MERGE: replaced by the LLM work
package com.daltetra.dip.aiexplanations;

public class ExplainStuffFrontendResponse {
    public boolean ok;
    public String reason;
    public String explanation;
}
