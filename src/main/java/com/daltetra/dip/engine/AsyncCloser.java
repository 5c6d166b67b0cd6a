/*
 * Hands AutoCloseable objects to a single daemon thread that closes them in submission order,
 * logging any failure instead of passing it back to the caller.
 */
package com.daltetra.dip.engine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.daltetra.dip.utils.DKULogger;

/**
 * Closes things in a background thread, one after the other, so a slow close does not hold the caller.
 */
public class AsyncCloser {
    private static final DKULogger logger = DKULogger.getLogger("dku.engine.closer");
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "async-closer");
        // As a daemon thread it never keeps the JVM alive, so closes still queued at shutdown may
        // never run.
        t.setDaemon(true);
        return t;
    });

    public void close(AutoCloseable c) {
        executor.submit(() -> {
            try {
                c.close();
            } catch (Exception e) {
                logger.warn("Failed to close " + c, e);
            }
        });
    }
}
