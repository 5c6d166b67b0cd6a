/*
 * Serves the data catalog HTTP endpoints: full-text search across catalog scopes, index flushing,
 * listing dashboards and fetching dataset details. Each handler first resolves the mandatory user
 * inside a short read transaction, then calls the internal or external catalog service and writes
 * the result as JSON. Search picks its backend from the request's scope facet. It turns the two
 * indexing exceptions into 503 responses with distinct error codes.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.IndexingDisabledException;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.external.ExternalDataCatalogService;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class DataCatalogController extends DIPInternalControllerBase {

    @Autowired
    private IInternalDataCatalogService catalogService;

    @Autowired
    private ExternalDataCatalogService externalDataCatalogService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @AuditedCall({ "msgType", "catalog-search", "query", "${query}", "facets", "${facets}", "type", "${type}" })
    @RequestMapping("/api/catalog/search")
    public void search(final HttpServletRequest req, final HttpServletResponse resp,
            final @RequestParam String query,
            final @RequestParam String facets,
            final @Nullable Boolean useCountAccuracy,
            final @Nullable String explainDocId,
            final @Nullable String explainDocType,
            final @RequestParam(required = false, defaultValue = "-1") int maxSize)
            throws Exception {
        // Resolving the user needs a read transaction, which is closed again before the search
        // starts, so the search itself runs outside any transaction.
        final AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // A missing useCountAccuracy flag counts as false, so an accurate total hit count is only
        // computed when the client asks for it.
        final boolean doAccurateCount = useCountAccuracy == null ? false : useCountAccuracy.booleanValue();
        // facets is a JSON object mapping facet names to lists of values, for example
        // {"scope":["external"]}.
        final Map<String, List<String>> facetMap = JSON.parse(facets, new TypeToken<Map<String, List<String>>>() {
        });
        // Without a scope facet the search falls back to the "dss" scope; the map is changed in
        // place, so the search services also see this default.
        if (!facetMap.containsKey("scope"))
            facetMap.put("scope", Lists.newArrayList("dss"));
        // The TreeSet sorts and deduplicates the scopes, so ["dss","dss"] gives "dss" and the
        // order the client sent does not matter.
        Set<String> scopes = new TreeSet<String>(facetMap.get("scope"));
        // The sorted scopes joined with "+" select which search to run
        String type = Joiner.on("+").join(scopes);
        try {
            LuceneResponseWrapper resultsLucene;
            // Only a single known scope matches a case; a mix such as ["external","dss"] joins to
            // "dss+external" and is rejected as an invalid search type.
            switch (type) {
            case "all":
                // Only the "all" and "dss" branches receive the full Options: count accuracy,
                // explain doc id and type, and maxSize, which stays -1 when the client omits it.
                resultsLucene = catalogService.search(query, facetMap, user, IInternalDataCatalogService.Options.getDefaultOptions().withAccurateTotalHits(doAccurateCount)
                        .withExplainDocId(explainDocId).withExplainDocType(explainDocType).withMaxSize(maxSize));
                break;
            case "dss":
                resultsLucene = catalogService.searchInternal(query, facetMap, user, IInternalDataCatalogService.Options.getDefaultOptions().withAccurateTotalHits(doAccurateCount)
                        .withExplainDocId(explainDocId).withExplainDocType(explainDocType).withMaxSize(maxSize), null);
                break;
            case "dss-column":
                // Column and meaning searches receive only the explain doc id; explainDocType,
                // maxSize and the count flag are not passed to them.
                resultsLucene = catalogService.searchColumn(query, facetMap, user, explainDocId);
                break;
            case "meanings":
                resultsLucene = catalogService.searchMeaning(query, facetMap, user, true, explainDocId);
                break;
            case "external":
                // This is the only branch served by the external catalog service; it receives
                // maxSize but not explainDocType.
                resultsLucene = externalDataCatalogService.searchExternal(query, facetMap, user, true, explainDocId, maxSize);
                break;
            default:
                throw new IllegalArgumentException("Invalid search type: " + type);
            }

            // post treat the results before serialising them
            String jsonOutput = catalogService.searchResultPostTreatment(user, resultsLucene.hits, resultsLucene.serializeHits(),
                    results -> {
                        // The lambda tells the post-treatment where the hit list sits in the
                        // serialized output: the array at hits.hits.
                        return results.getAsJsonObject("hits").getAsJsonArray("hits");
                    });
            writeJSONString(resp, jsonOutput);
        } catch (IndexNotBuiltException e) {
            // Both index states answer 503, each with its own code ("NotReady" or "Disabled"), so
            // the client can tell a temporary wait from a disabled feature.
            sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "NotReady", "Data catalog is not ready yet (indexing)", resp);
        } catch (IndexingDisabledException e) {
            sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Disabled", "Indexing is disabled", resp);
        }
    }

    @AuditedCall({ "msgType", "catalog-flush" })
    @RequestMapping("/api/catalog/flush")
    public void flush(final HttpServletRequest req, final HttpServletResponse resp)
            throws Exception {
        // Flushing only requires a logged-in user; no further permission is checked and nothing is
        // written to the response body.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        catalogService.flush();
    }

    @AuditedCall({ "msgType", "catalog-list-dashboards" })
    @RequestMapping("/api/catalog/list-dashboards")
    public void listDashboards(final HttpServletRequest req, final HttpServletResponse resp)
            throws Exception {
        final AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The hits are serialized directly, without the post-treatment step that search applies.
        LuceneResponseWrapper resultsLucene = catalogService.getListedNonEmptyDashboards(user);
        writeJSONString(resp, resultsLucene.serializeHits());
    }

    @AuditedCall({ "msgType", "catalog-get-data-source-dataset-details" })
    @RequestMapping("/api/catalog/get-data-source-dataset-details")
    public void getDataSourcesDatasetDetails(final HttpServletRequest req, final HttpServletResponse resp,
            final @RequestParam String projectKey,
            final @RequestParam String id) throws Exception {
        final AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // Read permission on the dataset is checked in the same transaction as the user
            // lookup, and details are only fetched after this check returns.
            projectsService.checkPermissionRegardlessOfContext(user, projectKey, ITaggingService.TaggableType.DATASET, id,
                    SerializedProject.ReaderAuthorization.Mode.READ);
        }
        // The details are read after the transaction has closed, in a call whose name carries the
        // _NT suffix.
        writeJSON(resp, catalogService.getReadableDatasetItemDetails_NT(user, projectKey, id));
    }

}
