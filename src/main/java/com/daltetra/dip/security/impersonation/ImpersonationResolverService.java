/*
 * Reads enablement from the application-wide flag and takes the target from the caller alone.
 */
package com.daltetra.dip.security.impersonation;

import org.springframework.stereotype.Service;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.AuthCtx;

/**
 * With run-as impersonation on, code started for a user runs as the Unix user of the same name.
 */
@Service
public class ImpersonationResolverService implements IImpersonationResolverService {
    @Override
    public boolean isEnabled() {
        return DKUApp.isImpersonationEnabled();
    }

    @Override
    public UserImpersonationTarget getTargetUser(String projectKey, AuthCtx authCtx) {
        // The project key plays no part, so a caller maps to the same Unix user in every project;
        // a null name gives no target.
        String user = authCtx.getDSSUserForImpersonation();
        return user == null ? null : new UserImpersonationTarget(user);
    }
}
