/*
 * Named debug-force-index-project. The constructor leaves projectKey null, so the publisher must
 * set it before publishing.
 */
package com.daltetra.dip.server.notifications.backend;

/**
 * Asks the catalog indexer to index a whole project again.
 */
public class DebugForceIndexProjectEvent extends BackendEvent {
    public String projectKey;

    public DebugForceIndexProjectEvent() {
        super("debug-force-index-project");
    }
}
