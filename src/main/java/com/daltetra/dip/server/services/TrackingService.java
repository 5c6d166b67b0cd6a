/*
 * Keeps tracking sessions for the web interface in a concurrent map keyed by session id. Each
 * session records its user, the time it was last refreshed, and the page state with its
 * parameters. The timestamp and state fields are volatile, so a thread that reads them sees the
 * latest write from another thread. listSessions hands out a snapshot of the map rather than the
 * map itself.
 */
package com.daltetra.dip.server.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.UsersDAO;

/**
 * The sessions of the web interface that tell which page each user is on. This program has no web
 * interface of its own, so no session is opened until one reports itself.
 */
@Service
public class TrackingService {
    /**
     * A session becomes idle only once more than 300000 ms have passed since its last refresh,
     * because the test is strictly greater: at exactly 300000 ms it is still active.
     */
    private static final long IDLE_AFTER_MS = 5 * 60 * 1000L;

    public static class TrackingSession {
        private final String sessionId;
        private final UsersDAO.User user;
        /**
         * Starts at construction time, so a new session is never idle. Being volatile, it reads
         * correctly from threads other than the one that set it.
         */
        private volatile long lastRefreshed = System.currentTimeMillis();
        private volatile String state;
        private volatile Map<String, Object> stateParams;

        public TrackingSession(String sessionId, UsersDAO.User user) {
            this.sessionId = sessionId;
            this.user = user;
        }

        public String getSessionId() {
            return sessionId;
        }

        public UsersDAO.User getUser() {
            return user;
        }

        public long getLastRefreshed() {
            return lastRefreshed;
        }

        /**
         * Example: refreshed at t=1000 ms, the session is still active at t=301000 and idle from
         * t=301001.
         */
        public boolean isIdle() {
            return System.currentTimeMillis() - lastRefreshed > IDLE_AFTER_MS;
        }

        public String getState() {
            return state;
        }

        public Map<String, Object> getStateParams() {
            return stateParams;
        }
    }

    /**
     * The key is the session id; the concurrent map lets request threads read and change it
     * without outside locking.
     */
    private final Map<String, TrackingSession> sessions = new ConcurrentHashMap<>();

    public List<TrackingSession> listSessions() {
        // Returns a fresh list of the current values, so callers can iterate it or change it
        // without touching the map or racing with updates to it.
        return new ArrayList<>(sessions.values());
    }
}
