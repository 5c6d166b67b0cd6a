/*
 * Fault injection run before each matching handler: it sleeps, then may end the request. Whatever
 * registers it uses the path constants. The two static fields are volatile, so a change made on
 * one request thread is seen by the others.
 */
package com.daltetra.dip.server;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

import com.daltetra.common.server.DKUControllerBase;

/**
 * Fault injection on the backend's internal routes, set through {@code /api/debugging/slow-fail}:
 * each call waits {@link #callsDelay} ms, then fails with HTTP 503 while {@link #failCalls} is set.
 * The debugging routes themselves are left out, so that it can be turned off.
 */
public class SlowAndFailInterceptor implements HandlerInterceptor {
    public static final String[] PATHS = {"/api/**"};
    public static final String[] EXCLUDED_PATHS = {"/api/debugging/**"};

    public static volatile int callsDelay;
    public static volatile boolean failCalls;

    @Override
    public boolean preHandle(HttpServletRequest req, HttpServletResponse resp, Object handler) throws Exception {
        // A zero or negative delay skips the sleep; the delay applies even to calls that then
        // fail.
        if (callsDelay > 0) Thread.sleep(callsDelay);
        if (failCalls) {
            DKUControllerBase.sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "SimulatedFailure",
                    "Backend calls fail on request (debugging slow-fail)", resp);
            // Returning false stops the request here, after the error body is written.
            return false;
        }
        return true;
    }
}
