/*
 * Payload-free and named lucene-init-index. What actually starts is decided by the listeners
 * subscribed to that name.
 */
package com.daltetra.dip.server.notifications.backend;

/**
 * Starts the catalog indexes' queue handlers, published once the backend has started.
 */
public class LuceneInitIndexEvent extends BackendEvent {
    public LuceneInitIndexEvent() {
        super("lucene-init-index");
    }
}
