/*
 * Checked exception carrying only a message, for a catalog index that cannot answer a search.
 */
package com.daltetra.dip.server.services.catalog;

/**
 * A catalog index cannot answer: not built yet, or indexing turned off.
 */
public class LuceneIndexException extends Exception {
    public LuceneIndexException(String message) {
        super(message);
    }
}
