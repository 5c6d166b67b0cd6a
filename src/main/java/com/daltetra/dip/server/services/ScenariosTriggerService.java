/*
 * Starts scenario runs on demand and answers licence and trigger questions for callers. startRun
 * works out the run-as identity inside a read transaction. It then builds a TriggerFire with a
 * time-based run id and wraps a copy of the scenario in a ScenarioRun. It saves both to the jobs
 * database, then registers a ScenarioThread and submits it to the future service. The run id
 * counter is the only mutable state, guarded by the instance lock. automaticTriggersAllowed feeds
 * the digest, the queueing info and the touch and force methods, and those only report or log.
 */
package com.daltetra.dip.server.services;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * Starts scenario runs from their triggers. A manual start fires the trigger {@code manual}; the
 * automatic triggers (time-based and others) fire only where the licence allows automated
 * triggering, which an instance with no licence does not.
 */
@Service
public class ScenariosTriggerService {
    static DKULogger logger = DKULogger.getLogger("dku.scenarios.triggers");

    @Autowired private ReadWriteJobsInternalDB jobsDB;
    @Autowired private FutureService futureService;
    @Autowired private ScenarioRunsService scenarioRunsService;
    @Autowired private UsersDAO usersDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private LicenseStatusService licenseStatusService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;

    /**
     * Millisecond instant of the last run id handed out; it only grows, so ids stay distinct even
     * when two runs start in the same millisecond or the clock steps back.
     */
    private long lastRunIdTime;

    /** Starts a run of the scenario now, with the parameters as its first variables; no permission check. */
    public TriggerFire manualRun(AuthCtx authCtx, Scenario scenario, String triggerName, JsonObject params) throws Exception {
        // Returns the fire stored on the run, which carries the generated run id and the caller's
        // identifier.
        return startRun(authCtx, scenario, triggerName, params).getScenarioRun().trigger;
    }

    /**
     * Starts a run of the scenario now, fired by the caller; its steps run as the scenario's run-as
     * user, or as the caller when it has none. No permission check.
     */
    public ScenarioThread startRun(AuthCtx caller, Scenario scenario, String triggerName, JsonObject params) throws Exception {
        // The caller is the run identity unless the scenario names a run-as user; the fire always
        // records the caller, never runAs.
        AuthCtx runAs = caller;
        if (StringUtils.isNotBlank(scenario.runAsUser)) {
            // The user lookup needs a transaction, and retrieveOrBeginRead reuses the thread's one
            // when open; an unknown run-as user throws before any id is generated or any record is
            // saved.
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                UsersDAO.User u = usersDAO.getOrNull(scenario.runAsUser);
                if (u == null) throw new IllegalArgumentException("The run-as user " + scenario.runAsUser + " of scenario " + scenario.id + " does not exist");
                runAs = DSSAuthCtx.forUserLogin(u);
            }
        }
        String runId = newRunId();
        TriggerFire fire = new TriggerFire();
        fire.projectKey = scenario.projectKey;
        fire.scenarioId = scenario.id;
        // Manual starts always use the fixed trigger id and type manual; triggerName only labels
        // the fire and the log line.
        fire.triggerId = "manual";
        fire.triggerType = "manual";
        fire.triggerName = triggerName;
        fire.runId = runId;
        fire.timestamp = System.currentTimeMillis();
        fire.triggerAuthCtxIdentifier = caller.getIdentifier();
        // Gson's deepCopy detaches the stored fire from the caller's object, so later edits by the
        // caller do not reach it.
        if (params != null) fire.params = params.deepCopy();

        ScenarioRun run = new ScenarioRun(JSON.deepCopy(scenario), runId, runAs);
        run.start = fire.timestamp;
        run.trigger = fire;
        // The run's variables get their own copy of the fire's parameters, so steps that set
        // variables leave the recorded fire unchanged.
        run.variables = fire.params.deepCopy();
        // On an automation node the run is tied to the project's active bundle; when the lookup
        // throws IllegalArgumentException, this is only logged and the run goes on with no bundle
        // id.
        if (ApplicationConfigurator.getNodeType() == DSSNodeType.AUTOMATION) {
            try {
                run.bundleId = CommonBundleUtils.getActiveBundleId(scenario.projectKey);
            } catch (IllegalArgumentException e) {
                logger.info("No active bundle in " + scenario.projectKey + " for run " + runId);
            }
        }
        // Run and fire are both saved before the thread is registered and submitted, so a failure
        // here throws before any step runs.
        jobsDB.saveScenarioRun(run);
        jobsDB.saveTriggerFire(fire, runId);
        ScenarioThread thread = new ScenarioThread(run);
        scenarioRunsService.register(thread);
        // The future's handle is not kept; callers get the thread itself.
        futureService.runFuture(thread, 0, new TypeToken<FutureResponse<Object>>() {});
        logger.info("Started run " + runId + " of scenario " + scenario.projectKey + "." + scenario.id + " (" + triggerName + ")");
        return thread;
    }

    private synchronized String newRunId() {
        // With the last id at 1000 and the clock at 1000, the new instant is 1001; if the clock
        // then reads 990, the next is 1002. The instant is formatted to the millisecond in the
        // default time zone.
        lastRunIdTime = Math.max(System.currentTimeMillis(), lastRunIdTime + 1);
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date(lastRunIdTime));
    }

    /** The trigger fire; 404 when there is none. */
    public TriggerFire getTriggerFire(String projectKey, String scenarioId, String triggerId, String triggerRunId) throws SQLException {
        // Looked up by all four keys; a miss becomes NotFoundException rather than a null return.
        TriggerFire fire = jobsDB.getTriggerFireOrNull(projectKey, scenarioId, triggerId, triggerRunId);
        if (fire == null) throw new NotFoundException("No fire " + triggerRunId + " of trigger " + triggerId + " of scenario " + scenarioId);
        return fire;
    }

    /** Whether the licence lets triggers start runs by themselves. */
    public boolean automaticTriggersAllowed() {
        LicenseStatusService.LicensingStatus status = licenseStatusService.getLicensingStatus();
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus features = licenseEnforcementService.getFeaturesStatus();
        // Either licence feature is enough, and the enterprise trial flag of the licensing status
        // allows it on its own.
        return features.temporalTriggerAllowed || features.allScenarioTriggersAllowed || status.ceEntrepriseTrial;
    }

    /** The scenario's triggers in a line. */
    public String getTriggerDigest(Scenario scenario) {
        // A null or empty trigger list gives this text without the licence note.
        if (scenario.triggers == null || scenario.triggers.isEmpty()) return "Manual only";
        List<String> parts = new ArrayList<>();
        for (JsonObject t : scenario.triggers) {
            JsonElement name = t.get("name");
            JsonElement type = t.get("type");
            JsonElement active = t.get("active");
            // A trigger with name nightly, type temporal and active false gives "nightly
            // (temporal, inactive)". A missing name or type gives unnamed or ?, and a missing
            // active flag counts as active.
            parts.add((name == null ? "unnamed" : name.getAsString()) + " (" + (type == null ? "?" : type.getAsString())
                    + (active != null && !active.getAsBoolean() ? ", inactive" : "") + ")");
        }
        // Entries are joined with commas, and the licence note is appended only when automatic
        // triggers are not allowed.
        return String.join(", ", parts) + (automaticTriggersAllowed() ? "" : "; automated triggering is not available in your license");
    }

    /** Has the triggers read again after a scenario changed; with no licence for automated triggering, none is evaluated. */
    public void touchTriggerThreadExecution() {
        // Only logs: nothing is scheduled or evaluated here, whatever the licence says.
        if (!automaticTriggersAllowed()) {
            logger.debug("Scenario triggers changed; automated triggering is not available in this license");
        }
    }

    /** Evaluates the triggers now rather than at their next pass; with no licence for automated triggering, none is. */
    public void forceTriggerThreadExecution() {
        touchTriggerThreadExecution();
    }

    /** Whether triggers may start runs, and the fires waiting for a scenario that already runs. */
    public static class TriggerQueueingInfo {
        public boolean automaticTriggersAllowed;
        /**
         * Starts empty, and getTriggerQueueingInfo never adds to it.
         */
        public List<TriggerFire> queuedFires = new ArrayList<>();
    }

    /** Triggers are never evaluated here (see {@link #touchTriggerThreadExecution}), so no fire waits. */
    public TriggerQueueingInfo getTriggerQueueingInfo() {
        TriggerQueueingInfo ret = new TriggerQueueingInfo();
        ret.automaticTriggersAllowed = automaticTriggersAllowed();
        return ret;
    }
}
