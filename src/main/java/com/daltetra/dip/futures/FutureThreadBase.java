/*
 * Runs a task body in a daemon thread and records its outcome in volatile fields that other
 * threads read through toResponse. run sets up the progress stack, calls execute and keeps any
 * failure. It then runs postRunCleanup and only after that marks the task done.
 */
package com.daltetra.dip.futures;

import java.util.Deque;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;

/**
 * A background task run by {@link FutureService} in a thread of its own.
 */
public abstract class FutureThreadBase<T> extends Thread {
    private static final DKULogger logger = DKULogger.getLogger("dku.futures");

    protected final AuthCtx authCtx;
    protected String jobId;
    long startTime;
    private volatile boolean done;
    protected volatile boolean aborted;
    private volatile Throwable error;
    private volatile Deque<FutureProgressState> progress;

    protected FutureThreadBase(AuthCtx authCtx) {
        this.authCtx = authCtx;
        // A daemon thread, so a task still running does not keep the JVM alive.
        setDaemon(true);
    }

    /** The user (or key) who started the task. */
    /** The caller the task runs for. */
    public AuthCtx getAuthCtx() {
        return authCtx;
    }

    public String getOwner() {
        // A task without a caller context has a null owner.
        return authCtx == null ? null : authCtx.getAssociatedDSSUserOrIdentifier();
    }

    public abstract FuturePayload getPayload();

    /** Does the work; the result is then read with {@link #getResult()}. */
    public abstract void execute() throws Exception;

    public abstract T getResult();

    /** The tail of the task's log; null for a task that keeps none. */
    public SmartLogTail getLog() {
        return null;
    }

    public double getDangerosity() {
        return 0;
    }

    /** Runs after the task, whether it succeeded or not. */
    public void postRunCleanup() {
    }

    /** Throws what the task failed with, if it failed. */
    public void throwExceptionIfAny() throws Exception {
        Throwable t = error;
        if (t instanceof Exception) throw (Exception) t;
        if (t instanceof Error) throw (Error) t;
    }

    public boolean isDone() {
        return done;
    }

    /**
     * The flag is set first so that the failure caused by the abort is not logged as a warning;
     * the hooks run before the thread is interrupted.
     */
    void abort() {
        aborted = true;
        FutureAborter.runHooks(this);
        interrupt();
    }

    @Override
    public final void run() {
        FutureProgress.init();
        // Keeps this thread's own deque so that toResponse, called from other threads, can
        // snapshot it.
        progress = FutureProgress.stack();
        try {
            execute();
        } catch (Throwable t) {
            if (!aborted) logger.warn("Future " + jobId + " failed", t);
            // Any Throwable, Errors included, is kept here and later turned into the response
            // error.
            error = t;
        } finally {
            try {
                postRunCleanup();
            } finally {
                // In a finally so the task counts as done even if the cleanup throws; error is
                // written before this volatile write, so a reader that sees done also sees it.
                done = true;
            }
        }
    }

    FutureResponse<T> toResponse(boolean withResult) {
        FutureResponse<T> fr = new FutureResponse<>();
        fr.jobId = jobId;
        fr.owner = getOwner();
        fr.startTime = startTime;
        fr.runningTime = System.currentTimeMillis() - startTime;
        fr.alive = !done;
        fr.aborted = aborted;
        fr.payload = getPayload();
        Deque<FutureProgressState> p = progress;
        // Progress is shown only while the task runs; a finished task shows none.
        if (p != null && !done) fr.progress = FutureProgress.snapshot(p);
        if (done && error != null) {
            fr.error = new APIError();
            fr.error.errorType = error.getClass().getName();
            fr.error.message = error.getMessage();
        }
        // The result is read only for a successful, finished task and only when asked for, so
        // getProgress never includes it.
        if (withResult && done && error == null) {
            fr.hasResult = true;
            fr.result = getResult();
        }
        return fr;
    }
}
