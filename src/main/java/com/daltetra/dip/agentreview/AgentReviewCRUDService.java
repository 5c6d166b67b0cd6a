/*
 * Reads, creates, replaces and deletes agent reviews through the DAO. The licence and field checks
 * live only in upsertAgentReview; save checks nothing. Deletion takes two steps:
 * clearAgentReviewForDeletion empties the review's rows in the internal database, then delete
 * removes the review itself. Each of these first looks the review up. The internal database is
 * shared with AgentReviewService, which files a review's tests, runs and results under the same
 * review id.
 */
package com.daltetra.dip.agentreview;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.util.AnyLoc;

/**
 * The agent reviews of projects, read and written in the thread's transaction.
 */
@Service
public class AgentReviewCRUDService {
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private AgentReviewInternalDB db;

    @Autowired private AgentReviewsDAO dao;

    public List<AgentReview> list(String projectKey) {
        return dao.list(projectKey);
    }

    public AgentReview getMandatory(String projectKey, String id) {
        return dao.getMandatory(projectKey, id);
    }

    /**
     * Creates the review (no id, or an id not used yet) or replaces it; unless silent, recorded as changed
     * by the caller now. Agent reviews are a feature of the licence.
     */
    public AgentReview upsertAgentReview(AuthCtx authCtx, AgentReview review, boolean silent) throws LicenseRestrictionException {
        if (!licenseEnforcementService.getFeaturesStatus().agentReviewAllowed) {
            throw new LicenseRestrictionException("Agent review is not available in your license");
        }
        if (StringUtils.isBlank(review.name)) throw new IllegalArgumentException("An agent review needs a name");
        if (StringUtils.isBlank(review.agentId)) throw new IllegalArgumentException("An agent review needs an agent (agentId)");
        // The existing review is looked up before any id is assigned. It decides whether the
        // creator and creation time are kept or set now. With a null id, the review is always new.
        AgentReview existing = review.id == null ? null : dao.getOrNullUnsafe(review.projectKey, review.id);
        // A new id is eight random alphanumeric characters.
        if (review.id == null) review.id = RandomStringUtils.randomAlphanumeric(8);
        // A silent upsert leaves the four audit fields exactly as the caller sent them.
        if (!silent) {
            long now = System.currentTimeMillis();
            review.createdBy = existing == null ? authCtx.getAssociatedDSSUserOrIdentifier() : existing.createdBy;
            review.createdOn = existing == null ? now : existing.createdOn;
            review.lastModifiedBy = authCtx.getAssociatedDSSUserOrIdentifier();
            review.lastModifiedOn = now;
        }
        save(review);
        return review;
    }

    /** Stores the review as it is, giving its traits their missing ids; no check. */
    public void save(AgentReview review) {
        // A review read with no settings block gets an empty one, so later reads of settings find
        // an object.
        if (review.settings == null) review.settings = new AgentReview.Settings();
        for (AgentReviewTrait trait : review.traits) {
            if (trait.id == null) trait.id = RandomStringUtils.randomAlphanumeric(6);
        }
        dao.save(review);
    }

    /** Removes the review's tests, runs, results, human reviews and trait overrides. */
    public void clearAgentReviewForDeletion(String projectKey, String id) throws SQLException {
        // The result is unused; the call is made only for its check on the review, before any row
        // is deleted.
        dao.getMandatory(projectKey, id);
        // One statement removes rows of every kind that carry this review id: tests, runs,
        // results, human reviews and trait overrides alike.
        db.deleteAll(projectKey, "review_id", id);
    }

    /** Removes the review; {@code deletedAlongside} are objects removed in the same operation (none refers to a review). */
    public void delete(AuthCtx authCtx, String projectKey, String id, Set<AnyLoc> deletedAlongside) {
        dao.getMandatory(projectKey, id);
        dao.delete(projectKey, id);
    }
}
