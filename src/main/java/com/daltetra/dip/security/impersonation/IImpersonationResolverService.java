/*
 * Contract: isEnabled tells whether impersonation applies, and getTargetUser maps a caller in a
 * project to a Unix user, or null.
 */
package com.daltetra.dip.security.impersonation;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;

/**
 * Resolves the Unix user that code started for a caller in a project runs as.
 */
public interface IImpersonationResolverService {
    boolean isEnabled();

    /** The target of the caller in the project; null when none. */
    UserImpersonationTarget getTargetUser(String projectKey, AuthCtx authCtx) throws DKUSecurityException;
}
