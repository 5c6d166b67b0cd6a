/*
 * Keeps one list of pending items per login in a concurrent map. sendAll drains that map user by
 * user and logs the size of each list it takes.
 */
package com.daltetra.dip.server.notifications.digest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import com.daltetra.dip.utils.DKULogger;

/**
 * The notifications gathered into a digest for each user. Nothing queues any
 * yet (notifications come with a later area), so sending sends none.
 */
@Service
public class NotificationsDigestsService {
    private static final DKULogger logger = DKULogger.getLogger("dku.notifications.digests");

    private final Map<String, List<String>> queues = new ConcurrentHashMap<>();

    /** Sends each user the digest of what was gathered, and starts new digests. */
    public void sendAll() {
        for (String login : queues.keySet()) {
            // remove takes the list out atomically, so two concurrent sendAll calls never both
            // handle one list. A null result means another caller took it first.
            List<String> items = queues.remove(login);
            if (items != null) logger.infoV("Sent a digest of %d notifications to %s", items.size(), login);
        }
    }
}
