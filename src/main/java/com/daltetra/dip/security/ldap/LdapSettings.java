/*
 * Plain settings read by UserAuthenticationService: url gives host, port and base DN, the bind
 * fields authenticate when bindDN is set, and the filters and attribute names shape user and group
 * searches.
 */
package com.daltetra.dip.security.ldap;

/**
 * The LDAP directory users are provisioned and synchronized from (general setting {@code ldapSettings}).
 * In filters, {@code {USERNAME}} stands for a login and {@code {USERDN}} for a user's DN.
 */
public class LdapSettings {
    public boolean enabled;
    /** The server and base DN, e.g. {@code ldap://localhost:389/dc=example,dc=com}. */
    public String url;
    public String bindDN;
    /** Kept as given, or encrypted with the instance key. */
    public String bindPassword;
    /**
     * {USERNAME} becomes the escaped login, or * when listing all users.
     */
    public String userFilter = "(&(objectClass=inetOrgPerson)(uid={USERNAME}))";
    /** The attribute holding the login ({@code {USERNAME}} of the user filter). */
    public String loginAttribute = "uid";
    public String displayNameAttribute = "cn";
    public String emailAttribute = "mail";
    /**
     * When false no group searches run, so users carry no directory groups and group mapping finds
     * nothing.
     */
    public boolean enableGroups = true;
    /** The groups of a user. */
    public String groupFilter = "(&(objectClass=groupOfNames)(member={USERDN}))";
    /** All groups of the directory. */
    public String allGroupFilter = "(objectClass=groupOfNames)";
    public String groupNameAttribute = "cn";
    /** Users who log in without being users here are made users. */
    public boolean autoImportUsers;
    /** The licence profile of users made from the directory. */
    public String defaultUserProfile;
}
