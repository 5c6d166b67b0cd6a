/*
 * Records which config transactions are open on each thread and renders them as text for
 * debugging. The package-private opened and closed calls add and drop the calling thread's entry,
 * and getTransactionStateDump reads the same static map from any thread.
 */
package com.daltetra.dip.transactions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The config transactions open now, by thread, for the debugging dumps.
 */
@Component
public class DebugTransactionRegistry {
    /**
     * Static, so every instance of the component shares one map. ConcurrentHashMap lets a dump
     * iterate while other threads open or close transactions.
     */
    private static final Map<Thread, Open> open = new ConcurrentHashMap<>();

    private record Open(boolean writable, String user, long since) {
    }

    static void opened(ConfigTransaction t, boolean writable) {
        // There is one entry per thread, so a second open on the same thread replaces the first
        // entry. A transaction without a user is shown as user=null.
        open.put(Thread.currentThread(), new Open(writable, t.getUser() == null ? null : t.getUser().getIdentifier(), System.currentTimeMillis()));
    }

    static void closed() {
        open.remove(Thread.currentThread());
    }

    /** A line per open transaction: its thread, kind, user and age. */
    public String getTransactionStateDump() {
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis();
        open.forEach((thread, o) -> sb.append(String.format("%s (%d)\t%s\tuser=%s\topenFor=%dms%n",
                thread.getName(), thread.getId(), o.writable() ? "WRITE" : "READ", o.user(), now - o.since())));
        return sb.toString();
    }
}
