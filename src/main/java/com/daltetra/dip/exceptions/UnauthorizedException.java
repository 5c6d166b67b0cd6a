/*
 * Security failure with a public final details string beside the message; both are fixed at
 * construction.
 */
package com.daltetra.dip.exceptions;

/**
 * The caller lacks a right (HTTP 403); the second argument names the action or gives the reason.
 */
public class UnauthorizedException extends DKUSecurityException {
    public final String details;

    public UnauthorizedException(String message, String details) {
        super(message);
        this.details = details;
    }
}
