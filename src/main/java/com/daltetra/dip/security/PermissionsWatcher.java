/*
 * Takes a snapshot of a project's accessor set when it is built and another on stop. Any
 * difference goes to the service that created it. The supplier is called exactly twice: once in
 * the constructor and once in stop.
 */
package com.daltetra.dip.security;

import java.util.Set;
import java.util.function.Supplier;

/**
 * Watches who has access to a project between its start and {@link #stop()}, and reports the users
 * and groups that gained or lost access.
 */
public class PermissionsWatcher {
    private final String projectKey;
    private final Supplier<Set<String>> accessors;
    private final Set<String> before;
    private final PermissionsWatchersService service;

    PermissionsWatcher(String projectKey, Supplier<Set<String>> accessors, PermissionsWatchersService service) {
        this.projectKey = projectKey;
        this.accessors = accessors;
        // The window being watched starts here, at construction, not at some later call.
        this.before = accessors.get();
        this.service = service;
    }

    /** Compares with the state at the start, in the thread's transaction, and reports any change. */
    public void stop() {
        Set<String> after = accessors.get();
        // Set equality ignores order, so only an entry that was added or removed triggers a
        // report.
        if (!after.equals(before)) service.reportChange(projectKey, before, after);
    }
}
