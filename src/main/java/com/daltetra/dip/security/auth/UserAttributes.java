/*
 * Carries one directory user's login, names, source type and directory group names, as handed to
 * provisioning.
 */
package com.daltetra.dip.security.auth;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A user as an outside directory describes it: login, names and the directory's groups.
 */
public class UserAttributes {
    public String login;
    public String displayName;
    public String email;
    public UserSourceType sourceType;
    /** The groups of the directory the user is in. */
    public Set<String> sourceGroupNames = new LinkedHashSet<>();

    @Override
    public boolean equals(Object o) {
        // Equality uses login and source type only, so a set keeps one entry per login and source
        // even when names or groups differ; hashCode hashes the same two fields.
        return o instanceof UserAttributes other && Objects.equals(login, other.login) && sourceType == other.sourceType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(login, sourceType);
    }
}
