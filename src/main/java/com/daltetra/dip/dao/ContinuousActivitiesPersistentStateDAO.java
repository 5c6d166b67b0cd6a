/*
 * Stores one persistent state per continuous recipe through the generic project-objects DAO, given
 * the folder name, a display label and the state class. locate and getLoc are the two hooks that
 * move between a state and its project key and recipe id. They mirror each other: the location
 * locate sets is the one getLoc returns.
 */
package com.daltetra.dip.dao;

import org.springframework.stereotype.Service;

import com.daltetra.dip.autorestart.AutoRestartingLoopThread.AutoRestartingLoopParams;
import com.daltetra.dip.util.AnyLoc;

/**
 * What is kept of the continuous activities of projects, one per continuous recipe once started, as
 * {@code config/projects/<KEY>/continuous-activities/<recipeId>.json}: whether it should run, with what
 * restart parameters, as whom and from which message, so that it runs again after a restart of the backend.
 */
@Service
public class ContinuousActivitiesPersistentStateDAO extends ProjectObjectsDAO<ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState> {
    public enum DesiredState { STARTED, STOPPED }

    public static class ContinuousActivityPersistentState {
        public String projectKey;
        public String recipeId;
        public String recipeType;
        /**
         * A state is STOPPED until it is set otherwise.
         */
        public DesiredState desiredState = DesiredState.STOPPED;
        public AutoRestartingLoopParams loopParams;
        /** Who runs it: a user, or else a global API key (by id). */
        public String runAsUser;
        public String runAsAPIKeyId;
        /** The id of the last message written, where a new run goes on from. */
        public String lastEventId;
    }

    public ContinuousActivitiesPersistentStateDAO() {
        super("continuous-activities", "Continuous activity", ContinuousActivityPersistentState.class);
    }

    @Override
    protected void locate(ContinuousActivityPersistentState state, String projectKey, String recipeId) {
        // Overwrites whatever project and recipe the stored object carried with those of its
        // location.
        state.projectKey = projectKey;
        state.recipeId = recipeId;
    }

    @Override
    protected AnyLoc getLoc(ContinuousActivityPersistentState state) {
        return new AnyLoc(state.projectKey, state.recipeId);
    }
}
