package com.daltetra.dip.security.auth;

import jakarta.servlet.http.HttpServletRequest;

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
        return metaAuthService.getTicketOrKey_NT(req);
    }

    /** Fails unless the caller is an admin. */
    public void failIfNotAdmin(HttpServletRequest req) throws DKUSecurityException {
        if (!getMandatoryUser(req).isAdmin()) throw new DKUSecurityException("Administrators only");
    }

    /** As {@link #failIfNotAdmin}: no session cookie is set here, so no anti-forgery token is checked either way. */
    public void failIfNotAdminNoXSRF(HttpServletRequest req) throws DKUSecurityException {
        failIfNotAdmin(req);
    }
}
