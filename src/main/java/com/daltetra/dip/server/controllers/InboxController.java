/*
 * Serves the inbox search endpoint. It resolves the mandatory user in a short read transaction,
 * parses the JSON facets into a map of value lists, delegates to the inbox service and writes its
 * response as JSON. It answers 503 while the index is not built or indexing is disabled.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.discussions.InboxService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.IndexingDisabledException;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/inbox")
public class InboxController extends DIPInternalControllerBase {

    @Autowired
    private UIAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private InboxService inboxService;

    @AuditedCall({ "msgType", "inbox-search", "query", "${query}", "facets", "${facets}", "type", "${type}" })
    @RequestMapping("/search")
    public void search(final HttpServletRequest req, final HttpServletResponse resp,
            final @RequestParam String query,
            final @RequestParam String facets,
            final @Nullable String explainDocId) throws Exception {
        final AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // Unlike catalog search, no scope default is added; the parsed facet map reaches the inbox
        // service unchanged.
        final Map<String, List<String>> facetMap = JSON.parse(facets, new TypeToken<Map<String, List<String>>>() {
        });

        try {
            // The search runs after the read transaction has closed, with the user resolved above.
            final InboxService.InboxSearchResponse response = inboxService.search(query, facetMap, user, explainDocId);
            writeJSON(resp, response);

        } catch (IndexNotBuiltException e) {
            // An index that is not built yet is logged with its full cause chain before answering
            // 503 "NotReady"; a disabled index answers 503 "Disabled" without logging.
            logger.info("Index not built yet, " + ExceptionUtils.getMessageWithCauses(e));
            sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "NotReady", "Data catalog is not ready yet (indexing)", resp);
        } catch (IndexingDisabledException e) {
            sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Disabled", "Indexing is disabled", resp);
        }

    }

    /**
     * Logs under the discussions inbox category rather than under this class's name.
     */
    static DKULogger logger = DKULogger.getLogger("dku.discussions.inbox");
}
