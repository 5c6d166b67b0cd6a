/*
 * Counts each slow-code mark in the metrics registry; when the current thread has a transaction
 * attached, it also counts the mark separately and logs a warning.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.transactions.TransactionContext;

/**
 * Marks of code that is slow, to be found in the logs and metrics.
 */
public class PerfUtils {
    private static final DKULogger logger = DKULogger.getLogger("dku.perf");

    /** Records that slow code runs here: counted, and logged with its stack when a transaction is held. */
    public static void markSlowCode() {
        DSSMetrics.registry().counter("dku.perf.slowCode").inc();
        if (TransactionContext.hasAttachedTransaction()) {
            DSSMetrics.registry().counter("dku.perf.slowCodeInTransaction").inc();
            // The exception is built only to carry the caller's stack trace into the log; it is
            // never thrown.
            logger.warn("Slow code runs while a transaction is held", new Exception("slow code marker"));
        }
    }
}
