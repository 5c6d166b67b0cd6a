/*
 * Serves a project's continuous activities over HTTP: listing, reading state, starting and
 * stopping. The list merges persisted activity states with continuous recipes that have no
 * persisted state, reporting those recipes as STOPPED. Each handler resolves the caller and checks
 * project privileges inside a read transaction. getState, start and stop then call
 * ContinuousActivitiesManager after that transaction closes, and getState and start send their
 * result with writeJSON.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.autorestart.AutoRestartingLoopThread;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.streaming.ContinuousActivitiesManager;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.Sets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/publicapi/projects/{projectKey}/continuous-activities")
public class PublicAPIContinuousActivitiesController extends PublicAPIControllerBase {

    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private ContinuousActivitiesManager continuousActivitiesManager;
    @Autowired private RecipesDAO recipesDAO;

    @AuditedCall({"msgType", "continuous-activities-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public @ResponseBody List<ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState> listContinuousActivities(HttpServletRequest req,
            @PathVariable String projectKey) throws Exception
    {
        // Listing requires READ_CONF on the project. Both the persisted states and the recipe scan
        // are read inside this one read transaction.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            List<ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState> activities = continuousActivitiesManager.listProjectPersistentStates_T(projectKey);

            // This holds the recipe ids that already have a persisted state. Each recipe's name is
            // matched against it so a recipe is not listed twice.
            Set<String> recipeIds = Sets.newHashSet();
            for (ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState activity : activities) {
                recipeIds.add(activity.recipeId);
            }

            // Every recipe of the project is scanned. A continuous recipe with no persisted state
            // gets a new entry with desiredState STOPPED, which is only added to the returned
            // list. For example, a persisted state for r1 with continuous recipes r1 and r2 gives
            // two entries: r1 as stored and r2 as STOPPED.
            for (SerializedRecipe recipe : recipesDAO.listUnsafe(projectKey)) {
                try {
                    RecipeMeta meta = RecipeRegistry.getMeta(recipe);
                    if (meta.isContinuous()) {
                        if (recipeIds.contains(recipe.name)) {
                            // Has been fetched through the previous call to listProjectPersistentStates_T
                            continue;
                        }
                        ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState activity = new ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState();
                        activity.projectKey = projectKey;
                        activity.recipeId = recipe.name;
                        activity.recipeType = recipe.type;
                        activity.desiredState = ContinuousActivitiesPersistentStateDAO.DesiredState.STOPPED;
                        activities.add(activity);
                    }
                } catch (Throwable e) {
                    // Invalid recipe impl, just skip
                    logger.warn("Invalid recipe : " + ExceptionUtils.getMessageWithCauses(e));
                }
            }
            return activities;
        }
    }

    @AuditedCall({"msgType", "continuous-activities-get", "projectKey", "${projectKey}", "recipeId", "${recipeId}"})
    @RequestMapping(value = "/{recipeId}/", method = RequestMethod.GET)
    public void getState(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String recipeId) throws Exception
    {
        // keepFutureIds is decided inside the read transaction: WRITE_CONF keeps the ids,
        // otherwise READ_CONF is required and the ids are stripped. The state itself is fetched
        // only after the transaction has closed.
        boolean keepFutureIds = false;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepFutureIds = true;
            } else {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
        }
        ContinuousActivitiesManager.ContinuousActivityCurrentState state = continuousActivitiesManager.getState(projectKey, recipeId);
        if (!keepFutureIds) {
            // Callers holding only READ_CONF receive the state after stripFutureIds has removed
            // its future ids.
            state.stripFutureIds();
        }
        writeJSON(resp, state);
    }

    @AuditedCall({"msgType", "continuous-activities-start", "projectKey", "${projectKey}", "recipeId", "${recipeId}"})
    @RequestMapping(value = "/{recipeId}/start", method = RequestMethod.POST)
    public void start(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String recipeId) throws Exception
    {
        // The loop parameters are read from the request body before any permission check runs.
        // They are then passed unchanged to start_NT.
        AutoRestartingLoopThread.AutoRestartingLoopParams loopParams = getRequestBodyAs(req, AutoRestartingLoopThread.AutoRestartingLoopParams.class);

        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // Validation runs in order: getMandatoryUnsafe checks that the recipe exists, then
            // hasMeta ensures getMeta is never reached for an unknown type, then isContinuous. Any
            // failure ends the request before start_NT is called.
            SerializedRecipe recipe = recipesDAO.getMandatoryUnsafe(projectKey, recipeId);
            if (!RecipeRegistry.hasMeta(recipe)) {
                throw new IllegalArgumentException("Unknown recipe type : " + recipe.type);
            }
            if (!RecipeRegistry.getMeta(recipe).isContinuous()) {
                throw new IllegalArgumentException("Recipe is not continuous: " + recipe.type);
            }
        }

        // start_NT runs with no transaction open, and whatever it returns is written to the
        // response as JSON.
        writeJSON(resp, continuousActivitiesManager.start_NT(authCtx, projectKey, recipeId, loopParams));
    }

    @AuditedCall({"msgType", "continuous-activities-stop", "projectKey", "${projectKey}", "recipeId", "${recipeId}"})
    @RequestMapping(value = "/{recipeId}/stop", method = RequestMethod.POST)
    public void stop(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String recipeId) throws Exception
    {
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // Only WRITE_CONF on the project is checked before stop_NT. It runs after the read
        // transaction has closed, and no body is written.
        continuousActivitiesManager.stop_NT(authCtx, projectKey, recipeId);
    }

    /**
     * The list handler uses this logger to warn about recipes skipped because their meta could not
     * be resolved.
     */
    static DKULogger logger = DKULogger.getLogger("dip.api.continuousActivities");
}
