/*
 * Adds no fields, so every handler of DKUSecurityException catches it too.
 */
package com.daltetra.dip.exceptions;

/**
 * The caller may not use an object of another project from this one (HTTP 403).
 */
public class ForbiddenObjectException extends DKUSecurityException {
    public ForbiddenObjectException(String message) {
        super(message);
    }
}
