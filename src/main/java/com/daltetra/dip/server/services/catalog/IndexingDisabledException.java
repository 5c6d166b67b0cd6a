/*
 * Thrown with a fixed message; it takes no cause and names no index.
 */
package com.daltetra.dip.server.services.catalog;

/**
 * Catalog indexing is turned off on this instance.
 */
public class IndexingDisabledException extends LuceneIndexException {
    public IndexingDisabledException() {
        super("Indexing is disabled");
    }
}
