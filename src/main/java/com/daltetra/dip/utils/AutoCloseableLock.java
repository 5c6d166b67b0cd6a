/*
 * Narrows close so it throws no checked exception, so a try-with-resources block on a held lock
 * needs no catch.
 */
package com.daltetra.dip.utils;

/**
 * A held lock, released by {@link #close()}.
 */
public interface AutoCloseableLock extends AutoCloseable {
    @Override
    void close();
}
