/*
 * Writes diagnostic text dumps: every thread's stack, and heap usage followed by each metric in
 * the DSSMetrics registry. Both methods flush but do not close the caller's writer or stream, so
 * more can be written after them.
 */
package com.daltetra.dip.util;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metered;
import com.codahale.metrics.Metric;
import com.codahale.metrics.Sampling;
import com.daltetra.dip.DSSMetrics;

/**
 * Plain-text dumps of the running backend: its threads' stacks, its metrics.
 */
public class DKUDebugUtils {
    /** The stack of every live thread, with its name, id and state. */
    public static void printAllStacks(Writer w) {
        PrintWriter pw = new PrintWriter(w);
        // The stacks are a snapshot taken at this call; threads started afterwards are not listed.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            // A header looks like "main" id=1 state=RUNNABLE, with daemon appended for daemon
            // threads.
            pw.printf("\"%s\" id=%d state=%s%s%n", t.getName(), t.getId(), t.getState(), t.isDaemon() ? " daemon" : "");
            for (StackTraceElement el : e.getValue()) pw.println("\tat " + el);
            pw.println();
        }
        pw.flush();
    }

    /** The JVM memory, then each metric of the registry on a line; a garbage collection first when asked. */
    public static void printMetrics(OutputStream os, boolean gc) {
        // System.gc only requests a collection, so the heap figures below may still include
        // garbage.
        if (gc) System.gc();
        PrintWriter pw = new PrintWriter(new java.io.OutputStreamWriter(os, StandardCharsets.UTF_8));
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // max is -1 when the JVM defines no maximum heap.
        pw.printf("heap used=%d committed=%d max=%d%n", heap.getUsed(), heap.getCommitted(), heap.getMax());
        for (Map.Entry<String, Metric> e : DSSMetrics.registry().getMetrics().entrySet()) {
            Metric m = e.getValue();
            StringBuilder sb = new StringBuilder(e.getKey());
            // The checks are not exclusive: a metric implementing several of these interfaces,
            // such as a timer that is both metered and sampled, gets every matching field on its
            // line.
            if (m instanceof Gauge<?> g) sb.append(" value=").append(g.getValue());
            if (m instanceof Counting c) sb.append(" count=").append(c.getCount());
            if (m instanceof Metered me) sb.append(" rate1m=").append(me.getOneMinuteRate());
            if (m instanceof Sampling s) sb.append(" mean=").append(s.getSnapshot().getMean()).append(" p99=").append(s.getSnapshot().get99thPercentile());
            pw.println(sb);
        }
        pw.flush();
    }
}
