/*
 * Immutable criteria for fetchUsers: login and email narrow the LDAP search, while groupName is
 * checked afterwards against directory group names.
 */
package com.daltetra.dip.security.auth;

/**
 * Which users of an outside directory to fetch; null fields do not filter.
 */
public class UserQueryFilter {
    public final String groupName;
    public final String login;
    public final String email;

    public UserQueryFilter(String groupName, String login, String email) {
        this.groupName = groupName;
        this.login = login;
        this.email = email;
    }
}
