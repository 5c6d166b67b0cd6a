// MERGE: replaced by the LLM work
package com.daltetra.dip.aiexplanations.flow;

import org.springframework.stereotype.Service;

import com.daltetra.dip.aiexplanations.ExplainStuffFrontendResponse;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;

@Service
public class AIFlowExplanationService {
    public FutureResponse<ExplainStuffFrontendResponse> startExplainingProject(AuthCtx authCtx, String projectKey, String options, boolean forFrontend) {
        throw new UnsupportedOperationException("AI explanations are not part of this build yet");
    }
}
