/*
 * Public user view with an empty and a full constructor.
 */
package com.daltetra.dip.security.model;

import java.util.Objects;

/**
 * A user as any user may see it: login, display name and email. Equal when the logins are.
 */
public class PublicUser {
    public String login;
    public String displayName;
    public String email;

    public PublicUser() {
    }

    public PublicUser(String login, String displayName, String email) {
        this.login = login;
        this.displayName = displayName;
        this.email = email;
    }

    @Override
    public boolean equals(Object o) {
        // Only the login counts, so sets and maps keep one entry per login, and two users with
        // null logins are equal.
        return o instanceof PublicUser u && Objects.equals(login, u.login);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(login);
    }
}
