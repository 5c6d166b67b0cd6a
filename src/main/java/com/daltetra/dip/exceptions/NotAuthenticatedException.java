/*
 * Security failure that carries a public code string beside the message, set once in the
 * constructor.
 */
package com.daltetra.dip.exceptions;

/**
 * The request carries no credentials this program recognizes (HTTP 403); the code names the case.
 */
public class NotAuthenticatedException extends DKUSecurityException {
    public final String code;

    public NotAuthenticatedException(String message, String code) {
        super(message);
        this.code = code;
    }
}
