/*
 * Keeps running and finished tasks in a map by job id: register starts the thread, and the polling
 * methods build a fresh response from it each time. getUpdate is the only place a task leaves the
 * map, once it reports done. So whoever first asks for a finished task's update receives its
 * result, and later lookups of that id find nothing.
 */
package com.daltetra.dip.futures;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import com.daltetra.dip.security.AuthCtx;
import com.google.gson.reflect.TypeToken;

/**
 * Runs background tasks and answers for them by id: their progress while they run, then their
 * result. A finished task is forgotten once its result has been handed out.
 */
@Service
public class FutureService {
    private final Map<String, FutureThreadBase<?>> threads = new ConcurrentHashMap<>();

    /** Starts the task, waits for it at most waitMs, and answers its state (with the result if done). */
    @SuppressWarnings("unchecked")
    public <T> FutureResponse<T> runFuture(FutureThreadBase<T> thread, long waitMs, TypeToken<FutureResponse<T>> type) throws InterruptedException {
        String jobId = register(thread);
        // join(0) would wait forever, so a wait of 0 becomes 1 ms, and the caller then gets the
        // state right after the start, usually still running.
        thread.join(Math.max(1, waitMs));
        return (FutureResponse<T>) getUpdate(jobId);
    }

    /** Starts the task and answers its id at once. */
    public String registerAndStartNoWait(FutureThreadBase<?> thread) {
        return register(thread);
    }

    private String register(FutureThreadBase<?> thread) {
        // A random UUID without dashes, cut to its first 12 hex characters.
        String jobId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        thread.jobId = jobId;
        thread.startTime = System.currentTimeMillis();
        // Only threads still carrying the default Thread-N name are renamed, so a name set by the
        // task is kept.
        if (thread.getName().startsWith("Thread-")) thread.setName("future-" + jobId);
        // Stored before the start so a poll by id works as soon as the task runs.
        threads.put(jobId, thread);
        thread.start();
        return jobId;
    }

    /** The state of the task, without its result; null for an unknown id. */
    @SuppressWarnings("unchecked")
    public <T> FutureResponse<T> getProgress(String jobId) {
        FutureThreadBase<?> t = threads.get(jobId);
        return t == null ? null : (FutureResponse<T>) t.toResponse(false);
    }

    /** The state of the task, with its result when done; a done task is then forgotten. */
    public FutureResponse<?> getUpdate(String jobId) {
        FutureThreadBase<?> t = threads.get(jobId);
        if (t == null) return null;
        FutureResponse<?> fr = t.toResponse(true);
        if (!fr.alive) threads.remove(jobId);
        return fr;
    }

    /** Starts the task and waits for its end; answers its final state, with its result. */
    public <T> FutureResponse<T> runAndWait(FutureThreadBase<T> thread, TypeToken<FutureResponse<T>> type) throws InterruptedException {
        // Goes through runFuture with 0, so the short start wait comes first and a full join
        // follows.
        return waitForFinalResponse(runFuture(thread, 0, type));
    }

    public <T> FutureResponse<T> waitForFinalResponse(FutureResponse<T> fr) throws InterruptedException {
        // A task done when it was started was already handed out and forgotten.
        if (!fr.alive) return fr;
        return waitForFinalResponse(fr.jobId);
    }

    @SuppressWarnings("unchecked")
    public <T> FutureResponse<T> waitForFinalResponse(String jobId) throws InterruptedException {
        FutureThreadBase<?> t = threads.get(jobId);
        // Throws for an unknown id, which includes a task already done and handed out.
        if (t == null) throw new IllegalArgumentException("No future by that id");
        t.join();
        return (FutureResponse<T>) getUpdate(jobId);
    }

    /** Waits for the task to end, leaving its result to be asked for; returns at once for an unknown id. */
    public void waitForCompletion(String jobId) throws InterruptedException {
        FutureThreadBase<?> t = threads.get(jobId);
        if (t != null) t.join();
    }

    /** Aborts the task if it is still known; one already done and handed out is left as it is. */
    public void abort(String jobId) {
        FutureThreadBase<?> t = threads.get(jobId);
        if (t != null) t.abort();
    }

    public void abort(String jobId, AuthCtx authCtx) {
        FutureThreadBase<?> t = threads.get(jobId);
        // Unlike abort(jobId), an unknown id is an error here.
        if (t == null) throw new IllegalArgumentException("No future by that id");
        t.abort();
    }

    public Map<String, FutureThreadBase<?>> getAllThreads() {
        // A copy, so callers can iterate it while tasks come and go.
        return new LinkedHashMap<>(threads);
    }

    /** The tasks that the user started. */
    public Map<String, FutureThreadBase<?>> getThreads(String user) {
        Map<String, FutureThreadBase<?>> ret = new LinkedHashMap<>();
        threads.forEach((id, t) -> {
            // user must not be null; tasks without an owner never match.
            if (user.equals(t.getOwner())) ret.put(id, t);
        });
        return ret;
    }
}
