/*
 * Checked base type for permission failures; subclasses add a code or details.
 */
package com.daltetra.dip.exceptions;

/**
 * The caller is not allowed to do what it asked (HTTP 403).
 */
public class DKUSecurityException extends Exception {
    public DKUSecurityException(String message) {
        super(message);
    }
}
