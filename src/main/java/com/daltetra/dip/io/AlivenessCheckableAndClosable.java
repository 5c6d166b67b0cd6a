/*
 * Contract for a resource that can report whether it still works and can be closed.
 */
package com.daltetra.dip.io;

/**
 * Something that can tell whether it still works, and be closed.
 */
public interface AlivenessCheckableAndClosable extends AutoCloseable {
    boolean isAlive();

    /**
     * Redeclared without a throws clause, so try-with-resources on it needs no handling of checked
     * exceptions.
     */
    @Override
    void close();
}
