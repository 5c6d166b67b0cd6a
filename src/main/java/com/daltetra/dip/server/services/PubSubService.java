/*
 * Holds a map from event name to its listeners, which subscribe fills and publish reads.
 * publishAfterTransaction decides whether publish runs now or is deferred to the write
 * transaction's commit callback. Listeners are run in the order they were subscribed.
 */
package com.daltetra.dip.server.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;

import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;

/**
 * Publishes backend events to the listeners subscribed to their name, in the publishing thread.
 * A failing listener is logged and does not stop the others; a listener subscribed twice to one event is kept once.
 */
@Service
public class PubSubService {
    private static final DKULogger logger = DKULogger.getLogger("dku.pubsub");

    /**
     * Copy-on-write lists let publish iterate while another thread subscribes: the loop works on
     * the snapshot taken when it started, so a listener added mid-publish only receives later
     * events.
     */
    private final Map<String, CopyOnWriteArrayList<DSSEventListener<? super BackendEvent>>> listeners = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public void subscribe(String eventName, DSSEventListener<? extends BackendEvent> listener) {
        // The cast lets listeners of narrower event types share one list, and publish hands each
        // listener every event of this name. A listener whose on() rejects the event's type throws
        // inside publish, where the error is caught and logged.
        listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).addIfAbsent((DSSEventListener<? super BackendEvent>) listener);
    }

    /** Publishes once the thread's write transaction has committed; at once when there is none. */
    public void publishAfterTransaction(BackendEvent event) {
        if (TransactionContext.hasAttachedWriteTransaction()) {
            TransactionContext.retrieveWrite().afterCommit(() -> publish(event));
        } else {
            publish(event);
        }
    }

    public void publish(BackendEvent event) {
        // A name with no subscribers yields a fresh empty list, so publishing it calls nothing.
        for (DSSEventListener<? super BackendEvent> l : listeners.getOrDefault(event.getName(), new CopyOnWriteArrayList<>())) {
            try {
                l.on(event);
            } catch (Exception e) {
                logger.error("Listener failed on event " + event.getName(), e);
            }
        }
    }
}
