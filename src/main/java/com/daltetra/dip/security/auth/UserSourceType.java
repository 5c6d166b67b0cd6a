/*
 * Fetching and provisioning accept only LDAP and reject the other values.
 */
package com.daltetra.dip.security.auth;

/**
 * Where a user comes from: this instance's own user list, or an outside directory it is provisioned
 * and synchronized from.
 */
public enum UserSourceType {
    LOCAL, LDAP, AZURE_AD, SAML, CUSTOM
}
