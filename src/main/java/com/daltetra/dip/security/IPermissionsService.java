package com.daltetra.dip.security;

import com.daltetra.dip.exceptions.DKUSecurityException;

/**
 * Checks what a caller may do; a check that fails throws {@link DKUSecurityException}.
 */
public interface IPermissionsService {
    void checkAdmin(AuthCtx authCtx) throws DKUSecurityException;
}
