/*
 * Wraps a platform auth context as an A2A user, reading the username from it once at construction.
 */
package com.daltetra.dip.server.a2a;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadeliba2a.io.a2a.server.auth.User;

public final class DSSA2AUser implements User {
    private final String username;
    private AuthCtx authCtx;

    public DSSA2AUser(AuthCtx authCtx) {
        this.authCtx = authCtx;
        this.username = (authCtx != null) ? authCtx.getAssociatedDSSUserOrIdentifier() : "";
    }

    public AuthCtx getAuthCtx() {
        return authCtx;
    }

    @Override
    public boolean isAuthenticated() {
        // A null auth context gives an empty name, so that user, like one with an empty
        // identifier, is unauthenticated.
        return username != null && !username.isEmpty();
    }

    @Override
    public String getUsername() {
        return username;
    }
}
