/*
 * An unchecked exception carrying only a message, thrown when a lookup finds nothing.
 */
package com.daltetra.dip.server.controllers;

/**
 * The object asked for does not exist (HTTP 404).
 */
public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }
}
