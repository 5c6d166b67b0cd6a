/*
 * Abstract middle layer that only forwards the caller context and adds no behavior to the base
 * task.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.security.AuthCtx;

/**
 * A background task that keeps its own result: subclasses implement {@code execute()} and {@code getResult()}.
 */
public abstract class FutureThread<T> extends FutureThreadBase<T> {
    protected FutureThread(AuthCtx authCtx) {
        super(authCtx);
    }
}
