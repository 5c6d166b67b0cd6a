/*
 * Keeps one shared instance holding open sockets keyed by session id, each with its caller and an
 * idle flag, and reports how many there are and who holds them.
 */
package com.daltetra.dip.server.controllers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.daltetra.dip.security.AuthCtx;

/**
 * The browser sessions open on the instance's websocket, and who opened them. This program serves no
 * user interface, so no websocket is opened and the lists are empty.
 */
public class WebSocketController {
    /**
     * Created eagerly with the class, so getInstance always returns the same object.
     */
    private static final WebSocketController instance = new WebSocketController();

    /** Open sockets by session id: the caller, and whether the session is idle. */
    private final Map<String, OpenSocket> sockets = new ConcurrentHashMap<>();

    private record OpenSocket(AuthCtx authCtx, boolean idle) {
    }

    public static WebSocketController getInstance() {
        return instance;
    }

    public int getNbActiveSockets() {
        return sockets.size();
    }

    /** The caller of each open socket (one per socket), idle ones too when asked. */
    public Collection<AuthCtx> getCurrentlyLoggedInUsers(boolean includeIdle) {
        // A new list is built on each call; a caller with several sockets appears once per socket,
        // so it may hold duplicates. The concurrent map lets it be read while sockets change.
        Collection<AuthCtx> ret = new ArrayList<>();
        for (OpenSocket s : sockets.values()) {
            if (includeIdle || !s.idle()) ret.add(s.authCtx());
        }
        return ret;
    }
}
