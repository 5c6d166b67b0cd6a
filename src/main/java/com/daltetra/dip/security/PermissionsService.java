package com.daltetra.dip.security;

import org.springframework.stereotype.Service;

import com.daltetra.dip.exceptions.DKUSecurityException;

@Service
public class PermissionsService implements IPermissionsService {
    @Override
    public void checkAdmin(AuthCtx authCtx) throws DKUSecurityException {
        if (authCtx == null || !authCtx.isAdmin()) {
            throw new DKUSecurityException("Action forbidden, you are not admin");
        }
    }
}
