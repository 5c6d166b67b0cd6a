/*
 * A checked exception that callers must declare or handle. The two-argument constructor keeps the
 * underlying error as its cause.
 */
package com.daltetra.dip.security.auth;

/**
 * An outside user directory could not be reached or queried.
 */
public class ServerAuthenticationFailure extends Exception {
    public ServerAuthenticationFailure(String message) {
        super(message);
    }

    public ServerAuthenticationFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
