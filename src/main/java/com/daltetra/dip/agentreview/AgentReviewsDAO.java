/*
 * Binds the generic project-object store to agent reviews: the constructor gives the folder name,
 * a label and the class, and the two overrides move a review's project key and id to and from its
 * location.
 */
package com.daltetra.dip.agentreview;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.ProjectObjectsDAO;
import com.daltetra.dip.util.AnyLoc;

/**
 * The agent reviews of projects, stored as {@code config/projects/<KEY>/agent_reviews/<id>.json}.
 */
@Service
public class AgentReviewsDAO extends ProjectObjectsDAO<AgentReview> {
    public AgentReviewsDAO() {
        super("agent_reviews", "Agent review", AgentReview.class);
    }

    /**
     * Sets the same pair that getLoc reads back, so a review placed here is found again at that
     * location.
     */
    @Override
    protected void locate(AgentReview o, String projectKey, String id) {
        o.projectKey = projectKey;
        o.id = id;
    }

    @Override
    protected AnyLoc getLoc(AgentReview o) {
        return new AnyLoc(o.projectKey, o.id);
    }
}
