/*
 * Persisted wiki structure: homeArticleId names the start article, and taxonomy holds the root
 * nodes, each of which refers to its article only by id.
 */
package com.daltetra.dip.wikis;

import java.util.ArrayList;
import java.util.List;

/**
 * A project's wiki: its home article and the taxonomy, a tree of article ids.
 */
public class Wiki {
    public String projectKey;
    public String homeArticleId;
    public List<TaxonomyNode> taxonomy = new ArrayList<>();

    public static class TaxonomyNode {
        public String id;
        /**
         * Initialised to an empty list, because WikisService recurses into children without a null
         * check.
         */
        public List<TaxonomyNode> children = new ArrayList<>();

        public TaxonomyNode() {
        }

        public TaxonomyNode(String id) {
            this.id = id;
        }
    }
}
