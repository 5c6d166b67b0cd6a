/*
 * Base of every backend event. It carries only an immutable name, set once by each subclass
 * constructor, which listeners are matched on.
 */
package com.daltetra.dip.server.notifications.backend;

/**
 * An event published inside the backend on {@code PubSubService}; listeners subscribe to its name.
 */
public class BackendEvent {
    private final String name;

    public BackendEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
