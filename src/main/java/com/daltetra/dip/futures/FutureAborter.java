/*
 * Keeps a per-thread stack of abort hooks: a task pushes a hook, closing the returned handle drops
 * it, and aborting the thread's task runs the remaining hooks once. Each stack is locked while it
 * is changed or run.
 */
package com.daltetra.dip.futures;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.daltetra.dip.utils.DKULogger;

/**
 * Hooks a background task pushes while it runs, run (last pushed first) when the task is aborted.
 */
public class FutureAborter {
    private static final DKULogger logger = DKULogger.getLogger("dku.futures");
    /**
     * Keyed by the task's thread; a stack is created on the first push and leaves the map when its
     * hooks are run.
     */
    private static final Map<Thread, Deque<Runnable>> hooks = new ConcurrentHashMap<>();

    /** A pushed hook; closing it removes it. */
    public static class AutoCloseableAbortHook implements AutoCloseable {
        private final Thread thread;
        private final Runnable hook;

        AutoCloseableAbortHook(Thread thread, Runnable hook) {
            this.thread = thread;
            this.hook = hook;
        }

        @Override
        public void close() {
            Deque<Runnable> d = hooks.get(thread);
            if (d != null) {
                synchronized (d) {
                    d.remove(hook);
                }
            }
        }
    }

    /** Pushes a hook for the current thread's task. */
    public static AutoCloseableAbortHook pushAutoCloseableHook(Runnable hook) {
        Thread t = Thread.currentThread();
        // ArrayDeque.push adds at the front, so the iteration in runHooks visits the newest hook
        // first.
        Deque<Runnable> d = hooks.computeIfAbsent(t, k -> new ArrayDeque<>());
        synchronized (d) {
            d.push(hook);
        }
        return new AutoCloseableAbortHook(t, hook);
    }

    static void runHooks(Thread thread) {
        // Removing before running means a second abort finds nothing and runs no hook twice.
        Deque<Runnable> d = hooks.remove(thread);
        if (d == null) return;
        synchronized (d) {
            for (Runnable r : d) {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    logger.warn("Abort hook failed", e);
                }
            }
        }
    }
}
