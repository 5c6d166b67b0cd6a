/*
 * Serves one read-only GET endpoint that returns the feature groups the caller may see. The
 * handler resolves the caller's AuthCtx from the request inside a read transaction, then passes it
 * and the two optional explain parameters to FeatureStoreService, which builds the list.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.featurestore.FeatureStoreService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi/feature-store")
public class PublicAPIFeatureStoreController extends PublicAPIControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private PermissionsService permissionsService;
    @Autowired private FeatureStoreService featureStoreService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetSaveService datasetSaveService;

    @AuditedCall({"msgType", "list-feature-groups", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/feature-groups", method = RequestMethod.GET)
    public List<FeatureStoreService.FeatureGroupId> list(HttpServletRequest req, @Nullable String explainDocId, @Nullable String explainDocType) throws Exception {
        // try-with-resources closes the read transaction when the method returns or throws. The
        // list is then serialized as the response body after the transaction is already closed.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // explainDocId and explainDocType are optional request values and may be null. They
            // are passed on unchanged, and the service decides how to use them.
            return featureStoreService.getFeatureGroups(authCtx, explainDocId, explainDocType);
        }
    }

}
