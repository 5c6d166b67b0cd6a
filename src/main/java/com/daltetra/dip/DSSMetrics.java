/*
 * Holds one process-wide Dropwizard registry. JVM gauges are registered when the class loads,
 * while timers are created on first use by name through timeCtx and removed by
 * clearAllTimersAndMeters.
 */
package com.daltetra.dip;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

/**
 * The metrics of the instance, in one registry: the JVM memory and threads, the HTTP requests served,
 * and what the services time.
 */
public class DSSMetrics {
    private static final MetricRegistry registry = new MetricRegistry();

    static {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        // Gauges are read on every report, so they always show current values. Registering the
        // same name twice would throw, and the static block runs only once.
        registry.register("dku.jvm.heap.used", (Gauge<Long>) () -> memory.getHeapMemoryUsage().getUsed());
        registry.register("dku.jvm.heap.committed", (Gauge<Long>) () -> memory.getHeapMemoryUsage().getCommitted());
        registry.register("dku.jvm.nonheap.used", (Gauge<Long>) () -> memory.getNonHeapMemoryUsage().getUsed());
        registry.register("dku.jvm.threads", (Gauge<Integer>) () -> ManagementFactory.getThreadMXBean().getThreadCount());
    }

    public static MetricRegistry registry() {
        return registry;
    }

    /** Times what runs until it is closed, in the timer of that name. */
    public static TimeCtx timeCtx(String name) {
        // Reuses the timer of that name or creates it. Timing starts now, and the duration is
        // recorded when the TimeCtx is closed, as in a try-with-resources.
        return new TimeCtx(registry.timer(name).time());
    }

    public static class TimeCtx implements AutoCloseable {
        private final Timer.Context ctx;

        private TimeCtx(Timer.Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void close() {
            ctx.stop();
        }
    }

    /** Removes every timer and meter: each starts again from zero when next used. */
    public static void clearAllTimersAndMeters() {
        // Gauges, counters and histograms are kept.
        registry.removeMatching((name, metric) -> metric instanceof Timer || metric instanceof Meter);
    }
}
