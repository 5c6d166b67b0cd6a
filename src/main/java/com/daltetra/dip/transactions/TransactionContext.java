/*
 * Binds a config transaction to the calling thread through a ThreadLocal. The package-private
 * attach, attached and detach calls manage the binding. The public retrieve, has and assert
 * methods let other code demand or test for a transaction, or for a writable one, on the current
 * thread.
 */
package com.daltetra.dip.transactions;

import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * The transaction attached to the current thread.
 */
public class TransactionContext {
    private static final ThreadLocal<ConfigTransaction> current = new ThreadLocal<>();

    static ConfigTransaction attached() {
        return current.get();
    }

    static void attach(ConfigTransaction t) {
        current.set(t);
    }

    static void detach() {
        // remove clears the thread's slot entirely rather than setting it to null, so a pooled
        // thread does not keep the old transaction reachable.
        current.remove();
    }

    public static Transaction retrieve() {
        Transaction t = current.get();
        if (t == null) throw new IllegalStateException("No transaction attached to this thread");
        return t;
    }

    public static RWTransaction retrieveWrite() {
        ConfigTransaction t = current.get();
        // A read-only transaction fails here in the same way as a missing one.
        if (t == null || !t.writable) throw new IllegalStateException("No write transaction attached to this thread");
        return t;
    }

    public static boolean hasAttachedTransaction() {
        return current.get() != null;
    }

    public static boolean hasAttachedWriteTransaction() {
        ConfigTransaction t = current.get();
        return t != null && t.writable;
    }

    public static void assertAttachedTransaction() {
        // The result is discarded and only the exception matters: this throws
        // IllegalStateException when the thread has no transaction.
        retrieve();
    }

    public static void assertAttachedRWTransaction() {
        retrieveWrite();
    }

    public static void assertNoAttachedTransaction() {
        if (current.get() != null) throw new IllegalStateException("A transaction is attached to this thread");
    }
}
