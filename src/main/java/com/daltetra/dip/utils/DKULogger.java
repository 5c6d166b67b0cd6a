/*
 * Thin wrapper that gives the code one logger type over log4j 1. It adds a per-thread call id in
 * the MDC, so that the lines of one call can be matched. For the V methods that go through logV,
 * String.format runs only when the level is on. The Supplier overload of trace builds its message
 * only when trace is on.
 */
package com.daltetra.dip.utils;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Logger over log4j 1. The methods ending in V take a printf-style format and its arguments.
 */
public class DKULogger {
    private final Logger logger;

    private DKULogger(Logger logger) {
        this.logger = logger;
    }

    public static DKULogger getLogger(String name) {
        return new DKULogger(Logger.getLogger(name));
    }

    public static DKULogger getLogger(Class<?> clazz) {
        return new DKULogger(Logger.getLogger(clazz));
    }

    /**
     * Shared by all threads, so each call id is unique for the life of the process.
     */
    private static final AtomicLong callIds = new AtomicLong();

    /** Tags the thread's next log lines with a new call id (MDC key {@code call}), until endCurrentCall. */
    public static void startCurrentCall() {
        // The MDC is per thread, so the id tags only lines this thread logs; a second start before
        // endCurrentCall replaces the id.
        MDC.put("call", Long.toString(callIds.incrementAndGet()));
    }

    public static void endCurrentCall() {
        // Must run on the thread that started the call; otherwise the id stays on that thread's
        // later lines.
        MDC.remove("call");
    }

    public boolean isTraceEnabled() { return logger.isTraceEnabled(); }
    public boolean isDebugEnabled() { return logger.isDebugEnabled(); }

    public void trace(Object msg) { logger.trace(msg); }
    public void trace(Object msg, Throwable t) { logger.trace(msg, t); }
    /**
     * The supplier runs only when trace is enabled, so a costly message is never built otherwise.
     */
    public void trace(Supplier<String> msg) { if (logger.isTraceEnabled()) logger.trace(msg.get()); }
    public void debug(Object msg) { logger.debug(msg); }
    public void debug(Object msg, Throwable t) { logger.debug(msg, t); }
    public void info(Object msg) { logger.info(msg); }
    public void info(Object msg, Throwable t) { logger.info(msg, t); }
    public void warn(Object msg) { logger.warn(msg); }
    public void warn(Object msg, Throwable t) { logger.warn(msg, t); }
    public void error(Object msg) { logger.error(msg); }
    public void error(Object msg, Throwable t) { logger.error(msg, t); }

    public void debugV(String fmt, Object... args) { logV(Level.DEBUG, fmt, args); }
    public void infoV(String fmt, Object... args) { logV(Level.INFO, fmt, args); }
    public void warnV(String fmt, Object... args) { logV(Level.WARN, fmt, args); }
    public void errorV(String fmt, Object... args) { logV(Level.ERROR, fmt, args); }
    /**
     * Unlike logV, this formats its message even when error logging is off.
     */
    public void errorV(Throwable t, String fmt, Object... args) { logger.error(String.format(fmt, args), t); }

    /** A Throwable given as the last argument is logged with its stack, after the formatted message. */
    private void logV(Level level, String fmt, Object... args) {
        // Checked first so that disabled levels cost no formatting.
        if (!logger.isEnabledFor(level)) return;
        // The throwable is also passed to String.format, which ignores arguments beyond the
        // specifiers. So warnV("copy of %s failed", name, e) prints the name, then e's stack.
        Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        logger.log(level, String.format(fmt, args), t);
    }
}
