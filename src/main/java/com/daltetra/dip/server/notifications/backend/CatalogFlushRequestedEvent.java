/*
 * The event name is fixed to flush-requested. lock is a fresh object for each event, so each
 * waiting publisher synchronizes only with the handling of its own request.
 */
package com.daltetra.dip.server.notifications.backend;

/**
 * Asks the catalog indexer to commit what it has; the publisher waits on {@code lock} until
 * {@code done}.
 */
public class CatalogFlushRequestedEvent extends BackendEvent {
    public final Object lock = new Object();
    /**
     * Not volatile, so both sides must read and write it while holding lock, or the waiting thread
     * may not see the change.
     */
    public boolean done;

    public CatalogFlushRequestedEvent() {
        super("flush-requested");
    }
}
