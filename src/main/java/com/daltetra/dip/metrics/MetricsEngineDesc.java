/*
 * Holds the caller's authorization context; the launcher's compute calls read data with this
 * context.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.security.AuthCtx;

/**
 * Where metrics are computed: here, in the backend, reading the data as the caller.
 */
public class MetricsEngineDesc {
    public static class MetricsEngineContext {
        public final AuthCtx authCtx;

        public MetricsEngineContext(AuthCtx authCtx) {
            this.authCtx = authCtx;
        }
    }
}
