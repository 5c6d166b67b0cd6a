/*
 * Callback for published events of type T. on may throw any exception, so whoever invokes it must
 * handle failures.
 */
package com.daltetra.dip.server.notifications;

/**
 * Receives the events it subscribed to on {@code PubSubService}.
 */
public interface DSSEventListener<T> {
    void on(T event) throws Exception;
}
