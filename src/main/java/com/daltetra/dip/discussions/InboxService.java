/*
 * Runs the inbox search on the internal catalog. Results are limited to discussion documents whose
 * discussionAuthor term is the caller. The caller's facets are copied, and the type facet is then
 * forced to discussions. The catalog's total, hits and aggregations are repacked into a plain
 * response.
 */
package com.daltetra.dip.discussions;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.LuceneIndexException;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The user's inbox: the discussions the user took part in, searched in the internal catalog (by
 * text, with the discussion facets: project, object type, workspace, closed).
 */
@Service
public class InboxService {
    /** The internal catalog; absent until it is part of the backend, the inbox is then not ready. */
    @Autowired(required = false)
    private IInternalDataCatalogService catalogService;

    public static class InboxSearchResponse {
        public long totalHits;
        public List<LuceneResponseWrapper.Hit> hits;
        public Map<String, Object> aggregations;
    }

    public InboxSearchResponse search(String query, Map<String, List<String>> facets, AuthCtx user, @Nullable String explainDocId)
            throws LuceneIndexException, ParseException, IOException, DKUSecurityException {
        // Without the catalog bean, every search fails as if the index were not yet built.
        if (catalogService == null) {
            throw new IndexNotBuiltException();
        }
        // The facets are copied so the caller's map is never changed; null facets count as none.
        Map<String, List<String>> discussionFacets = new HashMap<>(facets == null ? Map.of() : facets);
        // Replaces any _type facet the caller sent, so other document types can never be returned.
        discussionFacets.put("_type", List.of(IndexableType.DISCUSSION.index()));
        IInternalDataCatalogService.Options options = IInternalDataCatalogService.Options.getDefaultOptions()
                .withExplainDocId(explainDocId).withExplainDocType(IndexableType.DISCUSSION.index());
        LuceneResponseWrapper result = catalogService.searchInternal(query, discussionFacets, user, options,
                new TermQuery(new Term("discussionAuthor", user.getAssociatedDSSUserOrIdentifier())));
        InboxSearchResponse ret = new InboxSearchResponse();
        ret.totalHits = result.totalHits.value;
        ret.hits = result.hits;
        ret.aggregations = result.aggregations;
        return ret;
    }
}
