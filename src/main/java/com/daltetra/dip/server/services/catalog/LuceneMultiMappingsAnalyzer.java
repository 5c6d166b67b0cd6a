/*
 * Makes the protected merging constructor public, combining several indexes' mappings into one
 * instance.
 */
package com.daltetra.dip.server.services.catalog;

/**
 * The mappings of several indexes searched together: types, fields, facets and JSON fields of all.
 */
public class LuceneMultiMappingsAnalyzer extends LuceneMappingsAnalyzer {
    public LuceneMultiMappingsAnalyzer(String name, LuceneMappingsAnalyzer[] parts) {
        super(name, parts);
    }
}
