package com.daltetra.dip.server.notifications.offlinequeues;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import com.daltetra.dip.utils.DKULogger;

/**
 * The notifications kept for users who were offline when they came, by user. Nothing queues any
 * yet (notifications come with a later area), so sending sends none.
 */
@Service
public class UserOfflineQueueService {
    private static final DKULogger logger = DKULogger.getLogger("dku.notifications.offline");

    private final Map<String, List<String>> queues = new ConcurrentHashMap<>();

    /** Hands each user's queued notifications over and empties the queues. */
    public void sendAll() {
        for (String login : queues.keySet()) {
            List<String> items = queues.remove(login);
            if (items != null) logger.infoV("Sent %d queued notifications to %s", items.size(), login);
        }
    }
}
