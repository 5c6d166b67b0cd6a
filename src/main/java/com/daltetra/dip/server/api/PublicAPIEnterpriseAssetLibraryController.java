/*
 * Serves two read-only GET endpoints over the enterprise asset library. One lists the collections
 * the caller may read, and the other lists the prompts in those collections, optionally narrowed
 * to given collection ids. Both authenticate inside a read transaction that stays open until the
 * result list is built. Both treat an exception from a permission check or prompt lookup as a
 * reason to skip that collection rather than fail the request.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetCollectionDetails;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAssetLibraryService;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterprisePromptWithCollectionId;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIEnterpriseAssetLibraryController extends PublicAPIControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private EnterpriseAssetLibraryService enterpriseAssetLibraryService;

    @AuditedCall({ "msgType", "enterprise-asset-library-list-collections" })
    @RequestMapping(value = "/publicapi/enterprise-asset-library/collections", method = RequestMethod.GET)
    @ResponseBody
    public List<EnterpriseAssetCollectionDetails> listCollections(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // Every collection is fetched and then filtered for this caller. A collection whose
            // permission check throws is hidden instead of failing the call, and because the
            // DSSAuthCtx cast sits inside the same try, a failed cast is handled the same way.
            return enterpriseAssetLibraryService.listCollections()
                    .stream().filter(collection -> {
                        try {
                            return enterpriseAssetLibraryService.hasReadPermissionOnEnterpriseAssetCollection(collection.getId(),
                                    (DSSAuthCtx) authCtx);
                        } catch (Exception e) {
                            return false;
                        }
                    }).map(collection -> {
                        // Only the id and display name are exposed; every other collection field
                        // is dropped.
                        EnterpriseAssetCollectionDetails details = new EnterpriseAssetCollectionDetails();
                        details.id = collection.id;
                        details.name = collection.displayName;
                        return details;
                    }).toList();
        }
    }

    @AuditedCall({ "msgType", "enterprise-asset-library-list-prompts", "restrictCollections", "${restrictCollections}" })
    @RequestMapping(value = "/publicapi/enterprise-asset-library/prompts", method = RequestMethod.GET)
    @ResponseBody
    public List<EnterprisePromptWithCollectionId> listPrompts(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam(required = false) List<String> restrictCollections) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Here the cast happens once, outside the filter, so a failed cast propagates instead
            // of hiding collections.
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);

            return enterpriseAssetLibraryService.listCollections()
                    .stream().filter(collection -> {
                        try {
                            boolean hasReadPermission = enterpriseAssetLibraryService.hasReadPermissionOnEnterpriseAssetCollection(collection.getId(),
                                    authCtx);
                            // With no restriction (a null or empty list), every readable
                            // collection passes; otherwise a collection must be both readable and
                            // listed. For example, with readable collections {a, b} and
                            // restrictCollections [b, c], only b is kept: a is not listed, and c
                            // is not readable.
                            if (restrictCollections == null || restrictCollections.isEmpty()) {
                                return hasReadPermission;
                            } else {
                                return hasReadPermission && restrictCollections.contains(collection.getId());
                            }
                        } catch (Exception e) {
                            return false;
                        }
                    }).flatMap(collection -> {
                        try {
                            // Each prompt is paired with the id of its collection. A collection
                            // whose prompts fail to load contributes an empty stream, so prompts
                            // from the other collections are still returned.
                            return enterpriseAssetLibraryService.getPrompts(collection.getId())
                                    .values().stream()
                                    .map(prompt -> {
                                        return new EnterprisePromptWithCollectionId(collection.getId(), prompt);
                                    });
                        } catch (Exception e) {
                            return Stream.empty();
                        }
                    }).toList();
        }
    }

}
