/*
 * Adapts a value-returning compute method to the execute and getResult pair by storing the value
 * in a field.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.security.AuthCtx;

/**
 * A background task whose result is the value {@link #compute()} returns.
 */
public abstract class SimpleFutureThread<T> extends FutureThread<T> {
    private T result;
    /** The caller the task runs for, as {@link #compute()} reads it. */
    protected final AuthCtx owner;

    protected SimpleFutureThread(AuthCtx authCtx) {
        super(authCtx);
        this.owner = authCtx;
    }

    protected SimpleFutureThread(AuthCtx authCtx, String futureName) {
        super(authCtx);
        this.owner = authCtx;
        setName(futureName);
    }

    protected abstract T compute() throws Exception;

    @Override
    public void execute() throws Exception {
        // Written in the task thread before run marks the task done, so readers that check done
        // first see it; on failure it stays null.
        result = compute();
    }

    @Override
    public T getResult() {
        return result;
    }
}
