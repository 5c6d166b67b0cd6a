/*
 * A payload-free event named debug-force-index-all; listeners act on the name alone.
 */
package com.daltetra.dip.server.notifications.backend;

/**
 * Asks the catalog indexer to index everything again.
 */
public class DebugForceIndexAllEvent extends BackendEvent {
    public DebugForceIndexAllEvent() {
        super("debug-force-index-all");
    }
}
