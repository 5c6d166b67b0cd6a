/*
 * Called as a request starts: builds a usage context for the authenticated caller with a builder
 * that the calling code chooses. It stamps the request's method and URI on it as origin and sets
 * it on the current thread, where later usage reports pick it up.
 */
package com.daltetra.dip.resourceusage;

import java.util.function.Function;

import jakarta.servlet.http.HttpServletRequest;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;

/**
 * Sets the usage context of the request's thread.
 */
public class ComputeResourceUsageTicketUtils {
    /** Builds the context of a call that works for the caller on no dataset in particular. */
    public static void setCRUContextInThreadFromAuthCtxUsage(HttpServletRequest req, AuthCtxUsage usage) {
        setCRUContextInThreadFromAuthCtxUsageWithFallback(req, usage, ComputeResourceUsageContext::forCall);
    }

    /**
     * Builds the context for the caller's user, or, for a caller with no user (an instance API key),
     * for the caller's identifier.
     */
    public static void setCRUContextInThreadFromAuthCtxUsageWithFallback(HttpServletRequest req, AuthCtxUsage usage,
                                                                         Function<String, ComputeResourceUsageContext> builder) {
        AuthCtx authCtx = usage.getAuthCtx();
        ComputeResourceUsageContext ctx = builder.apply(authCtx.getAssociatedDSSUserOrIdentifier());
        // Origin example: a GET of /public/api/projects/ with a query string gives "GET
        // /public/api/projects/", because getRequestURI leaves the query out.
        ctx.origin = req.getMethod() + " " + req.getRequestURI();
        ComputeResourceUsageContext.setInThread(ctx);
    }
}
