package com.daltetra.dip.dataflow.streaming;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.autorestart.AutoRestartingLoopThread;
import com.daltetra.dip.autorestart.AutoRestartingLoopThread.AutoRestartingLoopParams;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO.DesiredState;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.reflect.TypeToken;

/**
 * Runs the continuous activities: each started continuous recipe runs in a loop thread that restarts it
 * when it ends or fails, each run being a future. Whether an activity should run is kept in
 * {@link ContinuousActivitiesPersistentStateDAO}; those that should are started again once the backend
 * has started. No permission check.
 */
@Service
public class ContinuousActivitiesManager {
    static DKULogger logger = DKULogger.getLogger("dku.continuous");

    @Autowired private TransactionService transactionService;
    @Autowired private ContinuousActivitiesPersistentStateDAO persistentStateDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private FutureService futureService;
    @Autowired private PubSubService pubSubService;
    @Autowired private ProjectsService projectsService;
    @Autowired private UsersDAO usersDAO;
    @Autowired private PublicAPIKeysService keysService;

    private final Map<String, ActivityLoop> loops = new ConcurrentHashMap<>();

    /** What is kept of an activity, and what its loop does now. */
    public static class ContinuousActivityCurrentState {
        public String projectKey;
        public String recipeId;
        public String recipeType;
        public DesiredState desiredState = DesiredState.STOPPED;
        public AutoRestartingLoopParams loopParams;
        public boolean running;
        public AutoRestartingLoopThread.LoopState mainLoopState;
        /** The future of the run going on. */
        public String currentRunFutureId;

        public void stripFutureIds() {
            currentRunFutureId = null;
        }
    }

    private class ActivityLoop extends AutoRestartingLoopThread {
        final AuthCtx authCtx;
        final String projectKey;
        final String recipeId;
        final AtomicReference<String> lastMessageId = new AtomicReference<>();
        volatile String futureId;

        ActivityLoop(AuthCtx authCtx, String projectKey, String recipeId, AutoRestartingLoopParams params) {
            super("continuous-" + projectKey + "." + recipeId, params);
            this.authCtx = authCtx;
            this.projectKey = projectKey;
            this.recipeId = recipeId;
        }

        @Override
        protected void runAttempt() throws Exception {
            FutureResponse<Long> fr = futureService.runFuture(new ContinuousSyncRunner(authCtx, projectKey, recipeId, lastMessageId), 0,
                    new TypeToken<FutureResponse<Long>>() {});
            futureId = fr.jobId;
            try {
                if (isStopRequested()) abortAttempt();
                fr = futureService.waitForFinalResponse(fr);
            } finally {
                futureId = null;
            }
            if (fr.error != null) throw new IOException(fr.error.message);
            if (fr.aborted) throw new InterruptedException("Run aborted");
            logger.info("Run of " + getName() + " ended after " + fr.result + " rows");
        }

        @Override
        protected void abortAttempt() {
            String id = futureId;
            if (id == null) return;
            try {
                futureService.abort(id, authCtx);
            } catch (IllegalArgumentException e) {
                // Already over
            }
        }
    }

    @PostConstruct
    public void init() {
        pubSubService.subscribe("backend-started", e -> startDesiredActivities());
    }

    private static String key(String projectKey, String recipeId) {
        return projectKey + "." + recipeId;
    }

    public List<ContinuousActivityPersistentState> listProjectPersistentStates_T(String projectKey) {
        return persistentStateDAO.listUnsafe(projectKey);
    }

    /** Fails if the recipe does not exist. */
    public ContinuousActivityCurrentState getState(String projectKey, String recipeId) {
        ContinuousActivityCurrentState state = new ContinuousActivityCurrentState();
        try (Transaction t = transactionService.beginRead()) {
            SerializedRecipe recipe = recipesDAO.getMandatoryUnsafe(projectKey, recipeId);
            ContinuousActivityPersistentState ps = persistentStateDAO.getOrNullUnsafe(projectKey, recipeId);
            state.projectKey = projectKey;
            state.recipeId = recipeId;
            state.recipeType = recipe.type;
            if (ps != null) {
                state.desiredState = ps.desiredState;
                state.loopParams = ps.loopParams;
            }
        }
        ActivityLoop loop = loops.get(key(projectKey, recipeId));
        if (loop != null) {
            state.running = loop.isAlive();
            state.mainLoopState = loop.getLoopState();
            state.currentRunFutureId = loop.futureId;
        }
        return state;
    }

    /** Keeps the activity as started and starts its loop, unless it runs already. Answers its state. */
    public ContinuousActivityCurrentState start_NT(AuthCtx authCtx, String projectKey, String recipeId, AutoRestartingLoopParams loopParams) {
        synchronized (loops) {
            ActivityLoop loop = loops.get(key(projectKey, recipeId));
            if (loop == null || !loop.isAlive()) {
                loop = new ActivityLoop(authCtx, projectKey, recipeId, loopParams);
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    ContinuousActivityPersistentState ps = new ContinuousActivityPersistentState();
                    ps.projectKey = projectKey;
                    ps.recipeId = recipeId;
                    ps.recipeType = recipesDAO.getMandatoryUnsafe(projectKey, recipeId).type;
                    ps.desiredState = DesiredState.STARTED;
                    ps.loopParams = loopParams;
                    ps.runAsUser = authCtx.getAssociatedDSSUser();
                    ps.runAsAPIKeyId = ps.runAsUser == null && authCtx instanceof DSSAuthCtx d && d.isConfigurableAPIKey() ? d.getAsConfigurableAPIKey().id : null;
                    persistentStateDAO.save(ps);
                    t.commit("Started continuous activity " + key(projectKey, recipeId));
                }
                loops.put(key(projectKey, recipeId), loop);
                loop.start();
                logger.info("Continuous activity " + key(projectKey, recipeId) + " started by " + authCtx.getIdentifier());
            }
        }
        return getState(projectKey, recipeId);
    }

    /** Keeps the activity as stopped, and stops its loop (waiting at most 30 s for it to end). */
    public void stop_NT(AuthCtx authCtx, String projectKey, String recipeId) throws InterruptedException {
        ActivityLoop loop;
        synchronized (loops) {
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                ContinuousActivityPersistentState ps = persistentStateDAO.getOrNullUnsafe(projectKey, recipeId);
                if (ps != null && ps.desiredState != DesiredState.STOPPED) {
                    ps.desiredState = DesiredState.STOPPED;
                    persistentStateDAO.save(ps);
                    t.commit("Stopped continuous activity " + key(projectKey, recipeId));
                }
            }
            loop = loops.remove(key(projectKey, recipeId));
        }
        if (loop != null) {
            loop.requestStop();
            loop.join(30000);
            logger.info("Continuous activity " + key(projectKey, recipeId) + " stopped by " + authCtx.getIdentifier());
        }
    }

    /** Starts again, as who started them, the activities kept as started. */
    private void startDesiredActivities() {
        try (Transaction t = transactionService.beginRead()) {
            for (String projectKey : projectsService.listKeys()) {
                for (ContinuousActivityPersistentState ps : persistentStateDAO.listUnsafe(projectKey)) {
                    if (ps.desiredState != DesiredState.STARTED) continue;
                    try {
                        if (!RecipeRegistry.getMeta(recipesDAO.getMandatoryUnsafe(projectKey, ps.recipeId)).isContinuous()) {
                            throw ErrorContext.iae("The recipe is not continuous");
                        }
                        UsersDAO.User user = ps.runAsUser == null ? null : usersDAO.getOrNull(ps.runAsUser);
                        AbstractGlobalScopePublicAPIKey apiKey = ps.runAsAPIKeyId == null ? null : keysService.getGlobalKeyById(ps.runAsAPIKeyId);
                        DSSAuthCtx authCtx = user != null && user.enabled ? DSSAuthCtx.forUserLogin(user) : apiKey != null ? DSSAuthCtx.forAPIKey(apiKey) : null;
                        if (authCtx == null) throw ErrorContext.iae("Who started it is gone or disabled");
                        ActivityLoop loop = new ActivityLoop(authCtx, projectKey, ps.recipeId, ps.loopParams != null ? ps.loopParams : new AutoRestartingLoopParams());
                        loops.put(key(projectKey, ps.recipeId), loop);
                        loop.start();
                        logger.info("Continuous activity " + key(projectKey, ps.recipeId) + " started again");
                    } catch (Exception e) {
                        logger.warn("Cannot start again continuous activity " + key(projectKey, ps.recipeId) + ": " + e.getMessage());
                    }
                }
            }
        }
    }
}
