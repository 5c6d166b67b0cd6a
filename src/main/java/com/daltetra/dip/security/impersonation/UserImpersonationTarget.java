/*
 * Holds only the Unix user name, set on construction and publicly writable.
 */
package com.daltetra.dip.security.impersonation;

/**
 * The Unix user that code started for a user runs as.
 */
public class UserImpersonationTarget {
    public String unixUser;

    public UserImpersonationTarget(String unixUser) {
        this.unixUser = unixUser;
    }
}
