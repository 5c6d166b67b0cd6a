/*
 * Tracks a task's progress as a per-thread stack of named states: callers push a state, move it
 * forward and close it to pop it. The deque is concurrent because the task thread hands a
 * reference to it to other threads, which snapshot it while it changes.
 */
package com.daltetra.dip.futures;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * The progress of the current thread's task: a stack of states, the innermost last. A background
 * task's stack is read from other threads while it runs.
 */
public class FutureProgress {
    /**
     * Each thread gets its own deque on first use.
     */
    private static final ThreadLocal<Deque<FutureProgressState>> current = ThreadLocal.withInitial(ConcurrentLinkedDeque::new);

    /** A state that pops itself when closed. */
    public static class AutocloseableFutureProgressState implements AutoCloseable {
        private final FutureProgressState state;

        AutocloseableFutureProgressState(FutureProgressState state) {
            this.state = state;
        }

        /** Moves this state forward by the amount. */
        public void increment(double amount) {
            state.cur += amount;
        }

        @Override
        public void close() {
            // Pops whatever is innermost, not necessarily this state, so states must be closed
            // innermost first, as nested try-with-resources does.
            current.get().pollLast();
        }
    }

    /** Starts a fresh stack for the current thread. */
    public static void init() {
        // Clears states left on this thread by earlier work so a new task starts from an empty
        // stack.
        current.get().clear();
    }

    static Deque<FutureProgressState> stack() {
        return current.get();
    }

    public static AutocloseableFutureProgressState pushAutoCloseableState(String name) {
        return pushAutoCloseableState(name, 0, FutureProgressState.StateUnit.NONE);
    }

    public static AutocloseableFutureProgressState pushAutoCloseableState(String name, double target, FutureProgressState.StateUnit unit) {
        FutureProgressState state = new FutureProgressState(name, target, unit);
        current.get().addLast(state);
        return new AutocloseableFutureProgressState(state);
    }

    /** Sets how far the innermost state is. */
    public static void updateState(double cur) {
        FutureProgressState s = current.get().peekLast();
        // Does nothing when no state is pushed.
        if (s != null) s.cur = cur;
    }

    static FutureProgressStateSnapshot snapshot(Deque<FutureProgressState> stack) {
        FutureProgressStateSnapshot ret = new FutureProgressStateSnapshot();
        // Copies each state so the snapshot stays fixed while the task keeps changing the
        // originals.
        for (FutureProgressState s : stack) ret.add(s.copy());
        return ret;
    }
}
