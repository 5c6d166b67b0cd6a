/*
 * Sign-on configuration as plain mutable fields with defaults and no logic. protocol selects which
 * of the two parameter blocks applies. Both blocks are always instantiated, so neither is null on
 * a freshly built object.
 */
package com.daltetra.dip.security;

import java.util.ArrayList;
import java.util.List;

/**
 * How users sign in through a single sign-on provider (general settings, {@code ssoSettings}). The
 * OpenID client secret and the SAML keystore password are kept encrypted with the instance key when
 * the general settings are saved.
 */
public class SSOSettings {
    public enum Protocol { SAML, OPENID }

    public boolean enabled;
    /**
     * Defaults to SAML, so settings that only turn on enabled use the SAML fields.
     */
    public Protocol protocol = Protocol.SAML;

    /** The identity provider's SAML metadata (XML). */
    public String samlIDPMetadata;
    public SAMLSPParams samlSPParams = new SAMLSPParams();
    public OpenIDParams openIDParams = new OpenIDParams();

    /** Rewrites of the identity the provider gives into a login: the first rule that matches applies. */
    public List<RemappingRule> remappingRules = new ArrayList<>();
    /** Users the provider knows and the instance does not are created at their first sign-in. */
    public boolean autoProvisionUsersAtLoginTime;
    public String defaultUserProfile;

    public static class SAMLSPParams {
        public String entityId;
        public String acsURL;
        public boolean signRequests;
        /** The PKCS#12 keystore that signs requests. */
        public String keystoreFile;
        public String keystorePassword;
        public String keyAlias;
    }

    public static class OpenIDParams {
        public String clientId;
        public String clientSecret;
        /**
         * Space-separated OpenID Connect scopes; the default asks for the identity plus the
         * profile and email claims.
         */
        public String scope = "openid profile email";
        public String issuer;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String jwksUri;
        /** The claim that holds the identity. */
        public String claimKeyIdentifier = "preferred_username";
    }

    /**
     * Example: ruleFrom "(\w+)_ext" with mapTo "$1" turns the identity "abc_ext" into the login
     * "abc". An identity no rule matches keeps its form.
     */
    public static class RemappingRule {
        /** A regular expression over the provider's identity. */
        public String ruleFrom;
        /** The login, with $1, $2... standing for the expression's groups. */
        public String mapTo;
    }
}
