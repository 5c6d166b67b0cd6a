/*
 * Reads and records users' interests in objects through InterestsInternalDB, keyed by the type's
 * enum name, the project key and the object id. The _noFail readers and enrichHeads never throw:
 * any exception is logged as a warning and replaced by an empty Interest. addWatchIfNotExplicit_NT
 * also logs and drops its failures. getObjectAndUserInterest_NT is the only method that lets a
 * SQLException reach the caller.
 */
package com.daltetra.dip.server.services;

import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

/**
 * Users' interest in objects, read from {@link InterestsInternalDB}.
 */
@Service
public class InterestsService {
    private static final DKULogger logger = DKULogger.getLogger("dku.interests");

    @Autowired private InterestsInternalDB interestsInternalDB;

    /** The object's counts and the caller's own interest; no interest at all if the database cannot be read. */
    public InterestsInternalDB.Interest getObjectAndUserInterest_noFail(AuthCtx authCtx, ITaggingService.TaggableType type, String projectKey, String objectId) {
        try {
            // A null authCtx passes a null user to the database query.
            return interestsInternalDB.getInterest(authCtx == null ? null : authCtx.getAssociatedDSSUserOrIdentifier(), type.name(), projectKey, objectId);
        } catch (Exception e) {
            logger.warn("Cannot read interest in " + type + " " + projectKey + "." + objectId, e);
            // A fresh Interest stands in for the unreadable one, so callers always get a non-null
            // result.
            return new InterestsInternalDB.Interest();
        }
    }

    /**
     * Makes the user watch the object, unless the user already set an interest in it (a watch, a
     * star or an unwatch): taking part in a discussion implies a watch, but does not undo a choice.
     */
    public void addWatchIfNotExplicit_NT(String user, ITaggingService.TaggableType type, String projectKey, String objectId, String workspaceKey) {
        try {
            // The check for an existing interest and the insert happen together in
            // addWatchIfNoInterest. A failure is only logged, so the caller's action goes on.
            interestsInternalDB.addWatchIfNoInterest(user, type.name(), projectKey, objectId);
        } catch (Exception e) {
            logger.warn("Cannot add watch of " + user + " on " + type + " " + projectKey + "." + objectId, e);
        }
    }

    /**
     * Takes the type, project key and id from the object itself and shares the same no-fail
     * handling.
     */
    public InterestsInternalDB.Interest getObjectAndUserInterest_noFail(AuthCtx authCtx, TaggableObjectsService.TaggableObject to) {
        return getObjectAndUserInterest_noFail(authCtx, to.getTaggableType(), to.getProjectKey(), to.getId());
    }

    /** Gives each item of the list the user's interest in it. */
    public void enrichHeads(String user, String projectKey, List<? extends TaggableObjectsService.TaggableListItem> items) {
        // Every item is read with the same projectKey and the given user.
        for (TaggableObjectsService.TaggableListItem item : items) {
            try {
                // Each item is read on its own, so one failed read does not stop the rest of the
                // list.
                item.interest = interestsInternalDB.getInterest(user, item.getTaggableType().name(), projectKey, item.id);
            } catch (Exception e) {
                logger.warn("Cannot read interest in " + item.getTaggableType() + " " + projectKey + "." + item.id, e);
                // A failed item gets an empty Interest rather than keeping a null or stale value.
                item.interest = new InterestsInternalDB.Interest();
            }
        }
    }

    /**
     * The object's counts and the caller's own interest, outside any transaction. Interests are kept per
     * object, so the workspace it is seen in (null: its project) does not change them.
     */
    public InterestsInternalDB.Interest getObjectAndUserInterest_NT(AuthCtx authCtx, ITaggingService.TaggableType type, String projectKey,
                                                                    String objectId, String workspaceKey) throws SQLException {
        // There is no catch here, so a SQLException reaches the caller. The workspaceKey argument
        // plays no part in the query.
        return interestsInternalDB.getInterest(authCtx == null ? null : authCtx.getAssociatedDSSUserOrIdentifier(), type.name(), projectKey, objectId);
    }
}
