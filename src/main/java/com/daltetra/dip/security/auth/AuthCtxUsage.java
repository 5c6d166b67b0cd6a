/*
 * Immutable holder of one resolved AuthCtx. MetaAuthService.getTicketOrKeyAndContext builds it,
 * and getAuthCtx reads it back.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.security.AuthCtx;

/**
 * The caller of a request, as resolved for a call whose resource usage is reported.
 */
public class AuthCtxUsage {
    private final AuthCtx authCtx;

    public AuthCtxUsage(AuthCtx authCtx) {
        this.authCtx = authCtx;
    }

    public AuthCtx getAuthCtx() {
        return authCtx;
    }
}
