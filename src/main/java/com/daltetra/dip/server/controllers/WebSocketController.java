package com.daltetra.dip.server.controllers;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.daltetra.dip.security.AuthCtx;

/**
 * The websockets of the web interface, with the caller of each. This program serves no websocket
 * endpoint yet, so none is open.
 */
public class WebSocketController {
    private static final WebSocketController instance = new WebSocketController();

    private final Map<String, AuthCtx> sockets = new ConcurrentHashMap<>();

    public static WebSocketController getInstance() {
        return instance;
    }

    public int getNbActiveSockets() {
        return sockets.size();
    }

    /** The callers with an open socket; each once when {@code distinct}, else once per socket. */
    public Collection<AuthCtx> getCurrentlyLoggedInUsers(boolean distinct) {
        if (!distinct) return sockets.values();
        Map<String, AuthCtx> byId = new LinkedHashMap<>();
        for (AuthCtx a : sockets.values()) byId.putIfAbsent(a.getIdentifier(), a);
        return byId.values();
    }
}
