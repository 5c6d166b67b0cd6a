/*
 * Builds thread pools whose threads get given names and are daemons, so they never keep the JVM
 * alive by themselves. In DKUExecutor, one deadline is fixed at construction. Tasks go in through
 * submit, and their results come out through getWithinBudget, which waits only for what is left of
 * that shared deadline. close stops the threads.
 */
package com.daltetra.dip.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pools with named threads.
 */
public class DKUExecutors {
    /**
     * A fixed pool whose tasks all share one time budget, counted from the pool's creation: a result
     * asked for after the budget is spent fails at once. Closing the pool stops its threads.
     */
    public static class DKUExecutor implements AutoCloseable {
        private final ExecutorService pool;
        private final String name;
        /**
         * Absolute wall-clock time in milliseconds after which getWithinBudget stops waiting;
         * every task of the pool shares it.
         */
        private final long deadline;

        public DKUExecutor(int poolSize, String name, String threadNameFormat, long totalTimeoutMs) {
            AtomicInteger count = new AtomicInteger();
            ThreadFactory tf = r -> {
                // Threads are numbered from 1 in creation order, so a format such as worker-%d
                // gives worker-1, worker-2 and so on.
                Thread t = new Thread(r, String.format(threadNameFormat, count.incrementAndGet()));
                t.setDaemon(true);
                return t;
            };
            this.pool = Executors.newFixedThreadPool(poolSize, tf);
            this.name = name;
            this.deadline = System.currentTimeMillis() + totalTimeoutMs;
        }

        public <T> Future<T> submit(Callable<T> task) {
            return pool.submit(task);
        }

        /** The task's result, waiting at most for what is left of the pool's time budget. */
        public <T> T getWithinBudget(Future<T> f) throws InterruptedException, ExecutionException, TimeoutException {
            // Example: with a 10000 ms budget and 7000 ms already gone, the wait below is 3000 ms.
            // Once past the deadline, an unfinished task is cancelled with an interrupt and fails
            // at once, while a finished one still returns its result.
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 && !f.isDone()) {
                f.cancel(true);
                throw new TimeoutException("Time budget of " + name + " spent");
            }
            // Clamping to 0 lets a task that is already done return its result without waiting.
            // get still throws TimeoutException if the task does not finish in the time left.
            return f.get(Math.max(left, 0), TimeUnit.MILLISECONDS);
        }

        @Override
        public void close() {
            // Interrupts running tasks and drops queued ones, without waiting for them to end.
            pool.shutdownNow();
        }
    }

    /** A scheduler with one daemon thread of the given name. */
    public static ScheduledExecutorService newNamedSingleDaemonThreadExecutor(String name) {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }
}
