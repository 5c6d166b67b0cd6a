/*
 * Subclasses supply runAttempt and abortAttempt; run is the thread's loop, while requestStop,
 * isStopRequested and getLoopState are called from other threads. These share the LoopState, and
 * every access is synchronized on it. getLoopState hands out JSON.deepCopy of the state, taken
 * under that lock. setDaemon(true) keeps the thread from holding the JVM open.
 */
package com.daltetra.dip.autorestart;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

/**
 * Runs attempts of a task one after another until asked to stop. After a failed attempt it waits before
 * the next, from the initial delay, times the multiplier after each failure, up to the maximum; an attempt
 * that ends without failure, or that ran longer than the maximum delay, brings the wait back to the initial one.
 */
public abstract class AutoRestartingLoopThread extends Thread {
    static DKULogger logger = DKULogger.getLogger("dku.autorestart");

    public static class AutoRestartingLoopParams {
        public long initialRestartDelayMS = 1000;
        public long maxRestartDelayMS = 60000;
        public double restartDelayMultiplier = 2;
    }

    public static class LoopState {
        public int attemptCount;
        public int failedAttemptCount;
        /** While an attempt runs, else 0. */
        public long currentAttemptStartedOn;
        /** While waiting for the next attempt, else 0. */
        public long nextAttemptOn;
        public String lastFailure;
        public long lastFailureOn;
        public boolean stopRequested;
    }

    protected final AutoRestartingLoopParams params;
    private final LoopState state = new LoopState();

    protected AutoRestartingLoopThread(String name, AutoRestartingLoopParams params) {
        super(name);
        // Rejects settings that would make waits negative or shrink. The defaults (1000, 60000 and
        // 2) pass, while a multiplier of 0.5 or a maximum below the initial delay throws.
        if (params.initialRestartDelayMS < 0 || params.maxRestartDelayMS < params.initialRestartDelayMS || params.restartDelayMultiplier < 1) {
            throw ErrorContext.iae("Invalid restart parameters: the delays must not be negative, the maximum below the initial one, the multiplier below 1");
        }
        this.params = params;
        setDaemon(true);
    }

    /** One attempt: returns when the task ends, throws when it fails. */
    protected abstract void runAttempt() throws Exception;

    /** Makes the running attempt end; called in the thread that stops the loop. */
    protected abstract void abortAttempt();

    public boolean isStopRequested() {
        synchronized (state) {
            return state.stopRequested;
        }
    }

    /** Ends the running attempt or the wait, and starts no other. */
    public void requestStop() {
        synchronized (state) {
            state.stopRequested = true;
        }
        // The flag is set before the abort, so the failure the abort causes in the attempt is seen
        // as a stop and not counted. interrupt then cuts a pending wait short.
        abortAttempt();
        interrupt();
    }

    public LoopState getLoopState() {
        synchronized (state) {
            return JSON.deepCopy(state);
        }
    }

    @Override
    public void run() {
        long delay = params.initialRestartDelayMS;
        while (!isStopRequested()) {
            long start = System.currentTimeMillis();
            synchronized (state) {
                state.attemptCount++;
                state.currentAttemptStartedOn = start;
                state.nextAttemptOn = 0;
            }
            boolean failed = false;
            try {
                // Any Throwable, Errors included, counts as a failed attempt unless a stop was
                // requested.
                runAttempt();
            } catch (Throwable e) {
                if (isStopRequested()) break;
                failed = true;
                logger.warn("Attempt of " + getName() + " failed: " + ExceptionUtils.getMessageWithCauses(e));
                synchronized (state) {
                    state.failedAttemptCount++;
                    state.lastFailure = ExceptionUtils.getMessageWithCauses(e);
                    state.lastFailureOn = System.currentTimeMillis();
                }
            }
            // Resets after a success, or after a failure that came later than the maximum delay.
            // With the defaults, an attempt failing after 90 s waits 1 s, whatever the delay had
            // grown to.
            if (!failed || System.currentTimeMillis() - start > params.maxRestartDelayMS) delay = params.initialRestartDelayMS;
            synchronized (state) {
                state.currentAttemptStartedOn = 0;
                state.nextAttemptOn = System.currentTimeMillis() + delay;
            }
            try {
                // Successes wait too, so a task that keeps returning at once restarts every
                // initialRestartDelayMS. Any interrupt ends the loop.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                break;
            }
            // Grown after the sleep, for use after the next failure. With the defaults, quick
            // failures in a row wait 1, 2, 4, 8, 16, 32, then 60 s each, since min caps 64000 at
            // 60000.
            if (failed) delay = Math.min(params.maxRestartDelayMS, (long) (delay * params.restartDelayMultiplier));
        }
        // Also reached through both breaks, which skip the update above, so a stopped loop shows
        // neither a running attempt nor a pending one.
        synchronized (state) {
            state.currentAttemptStartedOn = 0;
            state.nextAttemptOn = 0;
        }
    }
}
