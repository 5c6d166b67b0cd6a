/*
 * An UnsupportedOperationException whose message puts "Not implemented: " before the given text.
 */
package com.daltetra.dip.utils;

/**
 * A case the program does not handle.
 */
public class NotImplementedException extends UnsupportedOperationException {
    public NotImplementedException(String what) {
        super("Not implemented: " + what);
    }
}
