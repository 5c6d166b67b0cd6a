/*
 * The constructor chosen decides whether result or future is set, and isFuture is true only for
 * the future form.
 */
package com.daltetra.dip.futures;

/**
 * The answer of a call that may wait for its background task: the task's result once it is done,
 * or the running task to follow through the futures API.
 */
public class FutureOrResultResponse<T> {
    public boolean isFuture;
    public T result;
    public FutureResponse<T> future;

    public FutureOrResultResponse(T result) {
        this.result = result;
    }

    public FutureOrResultResponse(FutureResponse<T> future) {
        this.isFuture = true;
        this.future = future;
    }
}
