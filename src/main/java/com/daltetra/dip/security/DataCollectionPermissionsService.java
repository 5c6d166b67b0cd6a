/*
 * Answers data-collection permission questions by running a collection's permission items through
 * BasePermissions.forCaller and covers, and hands item visibility to DataCollectionsService. The
 * check methods wrap the has methods and throw DKUSecurityException. The filter variant opens a
 * read transaction when none is active, because forCaller looks users up in the thread's
 * transaction.
 */
package com.daltetra.dip.security;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

/**
 * Checks what a caller may do on data collections, from their permission items, and what of their
 * items it may see.
 */
@Service
public class DataCollectionPermissionsService {
    /**
     * Injected lazily, so Spring resolves the service on first call rather than when this bean is
     * built.
     */
    @Autowired @Lazy private DataCollectionsService dataCollectionsService;

    public boolean hasDataCollectionPrivileges(AuthCtx authCtx, DataCollection dataCollection, Privileges.DataCollectionLevelPrivilegeType type) {
        // The enum name is used as the level: ADMIN and WRITE map to those rights, and any other
        // name is checked as read.
        return BasePermissions.covers(BasePermissions.forCaller(authCtx, dataCollection.permissions), type.name());
    }

    public void checkDataCollectionPrivileges(AuthCtx authCtx, DataCollection dataCollection, Privileges.DataCollectionLevelPrivilegeType type) throws DKUSecurityException {
        if (!hasDataCollectionPrivileges(authCtx, dataCollection, type)) {
            throw new DKUSecurityException("Action forbidden, you need the " + type + " right on data collection " + dataCollection.id);
        }
    }

    /** Fails with 404 unless the item is in the collection. */
    public void checkDataCollectionActuallyContainsItem(DataCollection dataCollection, AbstractDataCollectionItemRef ref) {
        // Membership is tested by equality of item refs, so the result depends on the ref type's
        // equals.
        if (dataCollection.items.stream().noneMatch(i -> i.getRef().equals(ref))) {
            throw new NotFoundException("Item " + ref + " is not in data collection " + dataCollection.id);
        }
    }

    /** Fails with 403 unless the user of the thread's transaction may see the item (see {@link DataCollectionsService#isVisible}). */
    public void checkItemVisibility(AbstractDataCollectionItemRef ref) throws DKUSecurityException {
        // Uses the user of the transaction on the thread, not a passed-in caller, so a transaction
        // must be open when this runs.
        if (!dataCollectionsService.isVisible(TransactionContext.retrieve().getUser(), ref)) {
            throw new DKUSecurityException("Action forbidden, you may not see " + ref);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.datacollections");

    @Autowired @Lazy private TransactionService transactionService;

    /** {@link #hasDataCollectionPrivileges}, in the thread's transaction or, outside one, in a read of its own. */
    public boolean filterOnHasDataCollectionPrivileges(AuthCtx authCtx, DataCollection dataCollection, Privileges.DataCollectionLevelPrivilegeType type) {
        // The transaction is closed when the try block exits, after forCaller has read users
        // through it.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return hasDataCollectionPrivileges(authCtx, dataCollection, type);
        }
    }

    /**
     * Whether the caller may see the object as an item of a data collection (only datasets can be);
     * false, not an error, when that cannot be told.
     */
    public boolean hasAnyVisibilityOnDataCollectionObjectNoThrows(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType type, String id) {
        // Other object types are answered false without any lookup.
        if (type != ITaggingService.TaggableType.DATASET) return false;
        try {
            return dataCollectionsService.isVisible(authCtx, new AbstractDataCollectionItemRef.DatasetRef(projectKey, id));
        } catch (Exception e) {
            logger.warn("Cannot tell whether " + projectKey + "." + id + " is visible", e);
            return false;
        }
    }
}
