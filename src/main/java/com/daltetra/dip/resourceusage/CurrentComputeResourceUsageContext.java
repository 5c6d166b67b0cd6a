/*
 * Gives code in other packages access to the package-private thread-context methods: getAndClear
 * takes a context off one thread, and setInCurrentThread puts it on the thread that continues the
 * work.
 */
package com.daltetra.dip.resourceusage;

/**
 * The usage context of the current thread, for work that goes on in another thread.
 */
public class CurrentComputeResourceUsageContext {
    public static void setInCurrentThread(ComputeResourceUsageContext ctx) {
        ComputeResourceUsageContext.setInThread(ctx);
    }

    /** The thread's context (null if none), which the thread then no longer carries. */
    public static ComputeResourceUsageContext getAndClear() {
        ComputeResourceUsageContext ctx = ComputeResourceUsageContext.getInThread();
        ComputeResourceUsageContext.setInThread(null);
        return ctx;
    }
}
