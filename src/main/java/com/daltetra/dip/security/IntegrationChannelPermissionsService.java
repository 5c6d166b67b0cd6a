/*
 * Decides from the caller's admin flag, login and groups whether it may post to an integration
 * channel; checkCanUse throws DKUSecurityException when it may not.
 */
package com.daltetra.dip.security;

import org.springframework.stereotype.Service;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.IntegrationChannel;

/**
 * Who may send through a messaging channel: admins, and the users and groups its permissions name.
 * A channel naming no one is for admins only.
 */
@Service
public class IntegrationChannelPermissionsService {
    /** Lets the user, or the members of the group, send through the channel. */
    public static class IntegrationChannelPermissionItem {
        /**
         * Either field may be set; an item with both set matches on either one.
         */
        public String user;
        public String group;
    }

    public boolean canUse(AuthCtx authCtx, IntegrationChannel channel) {
        if (authCtx == null) return false;
        if (authCtx.isAdmin()) return true;
        String login = authCtx.getAssociatedDSSUser();
        // A key without a user has a null login, so it can match only through groups, and those
        // are empty for such keys.
        return channel.permissions != null && channel.permissions.stream().anyMatch(p ->
                (p.user != null && p.user.equals(login)) || (p.group != null && authCtx.getGroups().contains(p.group)));
    }

    public void checkCanUse(AuthCtx authCtx, IntegrationChannel channel) throws DKUSecurityException {
        if (!canUse(authCtx, channel)) {
            throw new DKUSecurityException("You may not send messages through channel " + channel.id);
        }
    }
}
