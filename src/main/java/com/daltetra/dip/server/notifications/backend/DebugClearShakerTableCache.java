/*
 * A payload-free event named debug-clear-shaker-table-cache; listeners act on the name alone.
 */
package com.daltetra.dip.server.notifications.backend;

/**
 * Asks the holders of cached data-preparation tables to drop them.
 */
public class DebugClearShakerTableCache extends BackendEvent {
    public DebugClearShakerTableCache() {
        super("debug-clear-shaker-table-cache");
    }
}
