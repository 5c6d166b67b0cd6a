package com.daltetra.dip.server.services.catalog;

/**
 * A catalog index was asked for before it was built.
 */
public class IndexNotBuiltException extends Exception {
    public IndexNotBuiltException() {
        super("The index is not built");
    }
}
