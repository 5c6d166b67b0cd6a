/*
 * Answers a batch of object permission checks for the API caller. The body becomes a
 * PermissionCheckRequest, and the caller is resolved from the request's ticket or key inside one
 * read transaction. Each request item is copied into a response item whose permitted flag comes
 * from ProjectsService. A failure on one item is logged and leaves that item's permitted false, so
 * the batch still completes. Response items keep the request's order.
 */
package com.daltetra.dip.server.api.auth;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIPermissionsController extends PublicAPIControllerBase {

    @Autowired private MetaAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;

    public static class PermissionCheckRequestItem {
        public ITaggingService.TaggableType objectType;
        public String objectProjectKey;
        public String objectId;
        /**
         * Items that don't set a mode are checked for READ access.
         */
        public SerializedProject.ReaderAuthorization.Mode mode = SerializedProject.ReaderAuthorization.Mode.READ;
    }
    /**
     * Echoes the checked object and mode back with the answer, so callers can match results to
     * requests.
     */
    public static class PermissionCheckResponseItem extends PermissionCheckRequestItem {
        public boolean permitted;
    }
    public static class PermissionCheckRequest {
        public List<PermissionCheckRequestItem> items = new ArrayList<>();
    }
    public static class PermissionCheckResponse {
        public List<PermissionCheckResponseItem> items = new ArrayList<>();
    }

    @AuditedCall({"msgType", "security-check-objects-permissions"})
    @RequestMapping(value = "/publicapi/permissions/actions/check-objects", method = RequestMethod.POST)
    @ResponseBody
    public PermissionCheckResponse checkObjectsPermissions(HttpServletRequest req,
                                                           HttpServletResponse resp) throws Exception {
        PermissionCheckRequest preq = getRequestBodyAs(req, PermissionCheckRequest.class);
        PermissionCheckResponse presp = new PermissionCheckResponse();
        // One read transaction covers resolving the caller and every check in the batch. An empty
        // item list returns an empty response.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            for (PermissionCheckRequestItem reqItem: preq.items) {
                PermissionCheckResponseItem respItem = new PermissionCheckResponseItem();
                respItem.objectType = reqItem.objectType;
                respItem.objectProjectKey = reqItem.objectProjectKey;
                respItem.objectId = reqItem.objectId;
                respItem.mode = reqItem.mode;

                try {
                    // The permission check runs for the given project key, object type, id and
                    // mode.
                    respItem.permitted =
                            projectsService.hasPermissionRegardlessOfContext(
                                    authCtx, reqItem.objectProjectKey, reqItem.objectType, reqItem.objectId, reqItem.mode);
                } catch (Exception e) {
                    // The exception is swallowed here, so permitted keeps its default of false and
                    // the item is still added below.
                    logger.warn("Could not check permissions for " + JSON.log(reqItem), e);
                }

                presp.items.add(respItem);
            }
        }
        return presp;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.security.permissions.api");
}
