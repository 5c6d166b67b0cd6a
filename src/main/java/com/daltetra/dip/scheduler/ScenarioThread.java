package com.daltetra.dip.scheduler;

import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.AuthCtx;

/**
 * The background task of a scenario run. The futures listing tells these apart from other tasks.
 */
public abstract class ScenarioThread extends FutureThread<Object> {
    protected ScenarioThread(AuthCtx authCtx) {
        super(authCtx);
    }
}
