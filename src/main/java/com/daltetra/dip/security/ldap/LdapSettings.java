package com.daltetra.dip.security.ldap;

import java.util.ArrayList;
import java.util.List;

/**
 * How users sign in against, and are provisioned from, an LDAP directory (general settings,
 * {@code ldapSettings}). The bind password is kept encrypted with the instance key when the general
 * settings are saved.
 */
public class LdapSettings {
    public boolean enabled;
    /** The directory's address with its base DN, such as {@code ldap://host:389/dc=example,dc=com}. */
    public String url;
    /** Use StartTLS on a plain {@code ldap://} address. */
    public boolean useTls;
    /** The DN the instance binds as to search the directory; none binds anonymously. */
    public String bindDN;
    public String bindPassword;

    /** The filter that finds one user, with {@code {USERNAME}} standing for the login. */
    public String userFilter = "(&(objectClass=inetOrgPerson)(uid={USERNAME}))";
    /** The filter that lists every user that may be provisioned. */
    public String allUsersFilter = "(objectClass=inetOrgPerson)";
    public String loginAttribute = "uid";
    public String displayNameAttribute = "cn";
    public String emailAttribute = "mail";
    /** Users found in the directory are created at their first sign-in. */
    public boolean autoImportUsers = true;
    /** The profile given to users made from the directory. */
    public String defaultUserProfile;

    /** Groups of the directory become groups of the users made from it. */
    public boolean enableGroups;
    /** The filter that finds the groups of one user, with {@code {USERDN}} and {@code {USERNAME}} standing for the user. */
    public String groupFilter = "(&(objectClass=groupOfNames)(member={USERDN}))";
    /** The filter that lists every group. */
    public String allGroupsFilter = "(objectClass=groupOfNames)";
    public String groupNameAttribute = "cn";
    /** When not empty, only members of these directory groups may sign in. */
    public List<String> authorizedGroups = new ArrayList<>();
}
