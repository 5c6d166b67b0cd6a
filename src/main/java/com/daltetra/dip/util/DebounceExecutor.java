/*
 * Collapses bursts of actions per key into one run, done after a fixed delay by a single daemon
 * scheduler thread. addAction records each action with its scheduled future in a map guarded by
 * the object's lock. The scheduled task checks that map again before running, so a replaced action
 * never runs. executePending drains the map to run everything at once in the caller's thread, and
 * any action's failure is logged, not thrown.
 */
package com.daltetra.dip.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.daltetra.dip.utils.DKULogger;

/**
 * Runs an action once a period has passed with no newer action for the same key: each new action
 * for a key replaces the pending one and restarts its wait.
 */
public class DebounceExecutor {
    private static final DKULogger logger = DKULogger.getLogger("dku.debounce");

    private final ScheduledExecutorService scheduler;
    private final long delayMs;
    /**
     * Maps each key to the action waiting for it. Insertion order is kept, so executePending runs
     * actions in the order they were added.
     */
    private final Map<String, Pending> pending = new LinkedHashMap<>();

    private static class Pending {
        final Runnable action;
        final ScheduledFuture<?> future;

        Pending(Runnable action, ScheduledFuture<?> future) {
            this.action = action;
            this.future = future;
        }
    }

    public DebounceExecutor(String name, long delayMs) {
        this.delayMs = delayMs;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "debounce-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public synchronized void addAction(String key, Runnable action) {
        Pending old = pending.remove(key);
        // cancel(false) does not interrupt a task already running; a task that has already started
        // is held back by the check in runIfStillPending instead.
        if (old != null) old.future.cancel(false);
        ScheduledFuture<?> f = scheduler.schedule(() -> runIfStillPending(key, action), delayMs, TimeUnit.MILLISECONDS);
        pending.put(key, new Pending(action, f));
    }

    private void runIfStillPending(String key, Runnable action) {
        synchronized (this) {
            Pending p = pending.get(key);
            // Identity check: if the key now holds a newer action, or executePending already took
            // it, this stale task does nothing.
            if (p == null || p.action != action) return;
            pending.remove(key);
        }
        // Runs outside the lock, so a slow action does not block addAction or other keys' tasks.
        run(key, action);
    }

    /** Runs every pending action now, in the calling thread, in the order they were added. */
    public void executePending() {
        Map<String, Pending> toRun;
        synchronized (this) {
            toRun = new LinkedHashMap<>(pending);
            pending.clear();
        }
        for (Map.Entry<String, Pending> e : toRun.entrySet()) {
            // Without this, the scheduled tasks would still wake later; they would find the map
            // empty and skip.
            e.getValue().future.cancel(false);
            run(e.getKey(), e.getValue().action);
        }
    }

    private void run(String key, Runnable action) {
        // Catches Exception so that one failing action does not stop the rest of an executePending
        // loop.
        try {
            action.run();
        } catch (Exception e) {
            logger.error("Debounced action failed for " + key, e);
        }
    }
}
