/*
 * Resolves the caller of internal routes by handing each request to
 * MetaAuthService.getTicketOrKey_NT, so those routes accept the same ticket or key credentials as
 * the public API. The NoXSRF variants delegate straight to their checked counterparts, and the two
 * cookie lookups always return null, so every resolved caller comes from that one delegate.
 */
package com.daltetra.dip.security.auth;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

/**
 * The caller of an internal route. This program has no login page, so the caller is resolved from
 * the same credentials as the public API.
 */
@Service
public class UIAuthService {
    @Autowired private MetaAuthService metaAuthService;

    public AuthCtx getMandatoryUser(HttpServletRequest req) throws DKUSecurityException {
        // Passes through whatever the delegate returns or throws; nothing is cached, so each call
        // resolves the request again.
        return metaAuthService.getTicketOrKey_NT(req);
    }

    /** The caller; the same as {@link #getMandatoryUser}, as no session cookie needs an anti-forgery check here. */
    public AuthCtx getMandatoryUserNoXSRF(HttpServletRequest req) throws DKUSecurityException {
        return getMandatoryUser(req);
    }

    /**
     * The user of the session that the access cookies name; null if none. This program has no login
     * page, so it sets no session cookie and no cookie names a session.
     */
    public AuthCtx getUserInternal(Map<String, String> cookies, HttpServletRequest req, HttpServletResponse resp,
                                   boolean refreshSession, boolean failIfDisabled) {
        // Both flags are ignored; every caller gets null.
        return null;
    }

    /** The user that the identity cookies name; null if none, as no identity cookie is set either. */
    public AuthCtx getUserFromIdentityInternal(Map<String, String> cookies, HttpServletRequest req, boolean failIfDisabled) {
        return null;
    }

    /** Fails unless the caller is an admin. */
    public void failIfNotAdmin(HttpServletRequest req) throws DKUSecurityException {
        // The caller is resolved first, so any failure there propagates before the admin flag is
        // read; a resolved caller without that flag gets 'Administrators only'.
        if (!getMandatoryUser(req).isAdmin()) throw new DKUSecurityException("Administrators only");
    }

    /** As {@link #failIfNotAdmin}: no session cookie is set here, so no anti-forgery token is checked either way. */
    public void failIfNotAdminNoXSRF(HttpServletRequest req) throws DKUSecurityException {
        failIfNotAdmin(req);
    }
}
