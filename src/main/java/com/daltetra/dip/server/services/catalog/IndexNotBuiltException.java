/*
 * Thrown with a fixed message; it takes no cause and names no index.
 */
package com.daltetra.dip.server.services.catalog;

/**
 * A catalog index was asked for before it was built.
 */
public class IndexNotBuiltException extends LuceneIndexException {
    public IndexNotBuiltException() {
        super("The index is not built");
    }
}
