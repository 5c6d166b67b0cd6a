/*
 * Adds to the base key the login of the user it acts as.
 */
package com.daltetra.dip.security.model;

/**
 * An API key that acts as one user, with that user's rights.
 */
public class PersonalPublicAPIKey extends PublicAPIKey {
    public String user;
}
