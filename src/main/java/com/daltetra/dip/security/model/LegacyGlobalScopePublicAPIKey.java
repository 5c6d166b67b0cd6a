package com.daltetra.dip.security.model;

/**
 * A global API key of the older kind, held in memory by the backend rather than in the keys file.
 */
public class LegacyGlobalScopePublicAPIKey extends AbstractGlobalScopePublicAPIKey {
}
