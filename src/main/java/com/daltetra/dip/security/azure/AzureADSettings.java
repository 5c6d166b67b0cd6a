/*
 * Holds Azure AD provisioning settings as plain public fields: tenantId and clientId name the app,
 * and credentialsMethod picks whether clientSecret or the certificate path and password
 * authenticate it.
 */
package com.daltetra.dip.security.azure;

import java.util.ArrayList;
import java.util.List;

/**
 * How users are provisioned from an Azure AD tenant through its Graph API (general settings,
 * {@code azureADSettings}). The client secret and certificate password are kept encrypted with the
 * instance key when the general settings are saved.
 */
public class AzureADSettings {
    public enum CredentialsMethod { CLIENT_SECRET, CERTIFICATE }

    public boolean enabled;
    public String tenantId;
    public String clientId;
    /**
     * Defaults to CLIENT_SECRET, so the certificate fields apply only once it is set to
     * CERTIFICATE.
     */
    public CredentialsMethod credentialsMethod = CredentialsMethod.CLIENT_SECRET;
    public String clientSecret;
    /** The path of the PKCS#12 certificate, for the CERTIFICATE method. */
    public String certificatePath;
    public String certificatePassword;

    /** The OData filter that finds one user, with {@code {USERNAME}} standing for the login. */
    public String userFilter = "userPrincipalName eq '{USERNAME}'";
    /** The OData filter of the groups that users may be provisioned from; none takes them all. */
    public String groupsFilter;
    /**
     * Graph attributes read for login, display name and email; the login default matches the
     * attribute that userFilter tests.
     */
    public String loginAttributeRef = "userPrincipalName";
    public String displayNameAttributeRef = "displayName";
    public String emailAttributeRef = "mail";
    public boolean autoImportUsers;
    public String defaultUserProfile;
    /** When not empty, only members of these groups may sign in. */
    public List<String> authorizedGroups = new ArrayList<>();
}
