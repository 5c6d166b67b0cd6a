/*
 * Hands out runners that compute statistics over an in-memory sample. JSON registration of
 * computations is done when the service is built, before any runner is used.
 */
package com.daltetra.dip.eda.compute;

import org.springframework.stereotype.Service;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.sampling.Sample;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

/**
 * Gives the runners that compute statistics on samples, in the JVM.
 */
@Service
public class ComputeService {
    static DKULogger logger = DKULogger.getLogger("dku.eda.compute");

    public ComputeService() {
        // Done in the constructor, so computation types are known to JSON as soon as Spring
        // creates the service.
        Computation.registerJSON();
    }

    /** A runner on the sample, which keeps the parsed columns of the sample while it is open. */
    public ComputationRunner getCachedSampleRunner(AuthCtx authCtx, Sample sample) {
        // Logged at debug level with the sample's row count and the user, before a new runner is
        // built for each call.
        logger.debug("Runner on a sample of " + sample.rows.size() + " rows for " + authCtx.getAssociatedDSSUserOrIdentifier());
        return new ComputationRunner(sample);
    }

    /** Runners keep their sample's columns only while open, so no result outlives a call: nothing to clear. */
    public void clearCaches() {
    }
}
