/*
 * Keeps, for each thread separately, the caller its audit messages are attributed to. Set it when
 * a request starts and clear it when the request ends, because a reused thread otherwise keeps the
 * old value.
 */
package com.daltetra.common.audit;

import com.daltetra.dip.security.AuthCtx;

/**
 * The caller that audit messages of the current request thread are attributed to, when no
 * transaction names one.
 */
public class AuditContextBase {
    private static final ThreadLocal<AuthCtx> authContext = new ThreadLocal<>();

    public static void setAuthContext(AuthCtx authCtx) {
        authContext.set(authCtx);
    }

    public static AuthCtx getAuthContext() {
        return authContext.get();
    }

    public static void clear() {
        authContext.remove();
    }
}
