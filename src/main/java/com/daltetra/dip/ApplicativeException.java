/*
 * A runtime error whose message is "message: details", or the message alone when details are null.
 */
package com.daltetra.dip;

/**
 * A failure of an operation that the caller asked for, with details meant for that caller.
 */
public class ApplicativeException extends RuntimeException {
    public ApplicativeException(String message, String details) {
        super(details == null ? message : message + ": " + details);
    }
}
