/*
 * Counts enabled users against licence limits. compute dedupes logins overall and within each
 * profile, and leaves the allowed counts empty.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.dao.UsersDAO;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The licence limits of the instance.
 */
public class LimitsStatusComputer {
    /** The profile of users who have none. */
    static final String NO_PROFILE = "NONE";

    /** An action refused because it would go past a limit of the licence. */
    public static class LicenseLimitException extends Exception {
        public LicenseLimitException(String message) {
            super(message);
        }
    }

    /** The users counted against the licence, and what the licence allows. */
    public static class LicenseLimitsStatus {
        /** Enabled users, each login counted once. */
        public int enabledUsers;
        public Map<String, Integer> enabledUsersByProfile = new TreeMap<>();
        /** Users the licence allows, by profile: none without a licence. */
        public Map<String, Integer> allowedUsersByProfile = new TreeMap<>();
    }

    /** The limits status of these users; a login listed more than once counts once (in each of its profiles). */
    public static LicenseLimitsStatus compute(Collection<UsersDAO.User> users) {
        Set<String> logins = new HashSet<>();
        Map<String, Set<String>> byProfile = new TreeMap<>();
        for (UsersDAO.User u : users) {
            // Disabled users and users without a login are not counted at all.
            if (!u.enabled || u.login == null) continue;
            logins.add(u.login);
            // Users with no profile are grouped under NO_PROFILE. Example: alice enabled in P,
            // alice enabled in Q and bob disabled give enabledUsers 1 and enabledUsersByProfile
            // {P=1, Q=1}, since the sets collapse repeated logins.
            byProfile.computeIfAbsent(u.userProfile == null ? NO_PROFILE : u.userProfile, k -> new HashSet<>()).add(u.login);
        }
        LicenseLimitsStatus ret = new LicenseLimitsStatus();
        ret.enabledUsers = logins.size();
        // Profiles come out sorted by name, from the TreeMap. allowedUsersByProfile is left empty.
        byProfile.forEach((profile, l) -> ret.enabledUsersByProfile.put(profile, l.size()));
        return ret;
    }
}
