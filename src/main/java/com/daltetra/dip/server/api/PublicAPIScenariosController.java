/*
 * Exposes scenarios of one project over a REST API: reading and editing scenario definitions and
 * their script payloads, starting and aborting runs, and reading run history, trigger fires, step
 * logs, test reports and testing status. Every handler resolves the caller with
 * authService.getTicketOrKey or from the write transaction's user, and checks a project-level
 * privilege for that caller inside a transaction. Edits run in a write transaction from
 * beginWriteForAPI that is committed with a readable message. Trigger digests, run starts, report
 * generation and most run-history lookups happen after the read transaction has closed. Creating
 * or updating a scenario signals the trigger service once the commit is done.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.server.api.PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.scenarios.TestingStatus;
import com.daltetra.dip.scheduler.steps.PytestStepRunner;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.controllers.ScenarioController;
import com.daltetra.dip.server.services.ScenarioReportsService;
import com.daltetra.dip.server.services.ScenarioRunsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import freemarker.template.TemplateException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Public API for (@see {@link Scenario}<br/>
 *   - List
 *   - Get
 *   - Drop
 *   - Create
 *   - Update
 *   - Build
 *   - Get running scenario
 *   - Stop scenario
 *   - Get history
 *   - Get trigger status
 *   - Get last run of trigger fire
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/scenarios")
public class PublicAPIScenariosController extends PublicAPIControllerBase {

    /**
     * Opens the read and write transactions that every handler uses to scope its permission check,
     * and in most handlers the configuration reads as well.
     */
    @Autowired private TransactionService transactionService;
    /**
     * Reads and writes scenario definitions, payloads and run history; most handlers delegate
     * their real work here.
     */
    @Autowired private ScenariosService scenariosService;
    /**
     * Gives access to the most recent run thread of a scenario, used both for list items and for
     * aborting.
     */
    @Autowired private ScenarioRunsService scenarioRunsService;
    /**
     * Computes trigger digests, fires manual runs, returns trigger fires and is signalled after
     * create and update commits.
     */
    @Autowired private ScenariosTriggerService scenariosTriggerService;
    /**
     * Turns the incoming request into an AuthCtx, from a session ticket or an API key according to
     * the method's name.
     */
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private AuditTrailService auditTrailService;
    /**
     * Together with licenseEnforcementService, decides in start whether the license lets scenarios
     * be triggered automatically.
     */
    @Autowired private LicenseStatusService licenseStatusService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    /**
     * Builds the time-range outcome report for getOutcomes.
     */
    @Autowired private ScenarioReportsService scenarioReportsService;


    /**
     * Wraps a scenario as a list item and attaches its most recent run thread, which may be null
     * when the scenario has never run. Trigger digests are not filled here; callers call
     * computeTriggerDigest_NT on the result after their transaction closes.
     */
    private Scenario.ScenarioListItem makeHead(Scenario scenario) {
        Scenario.ScenarioListItem scenarioWithStatus = new Scenario.ScenarioListItem(scenario);
        ScenarioThread scenarioThread = scenarioRunsService.getMostRecentScenarioRun(scenario);
        scenarioWithStatus.setThread(scenarioThread, false);
        return scenarioWithStatus;
    }

    /* ************************************************** *
     * List
     * ************************************************** */
    @AuditedCall({"msgType", "scenarios-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp,
                     @PathVariable String projectKey) throws Exception {

        // Filled inside the read transaction and finished outside it, so the list has to outlive
        // the try block.
        List<Scenario.ScenarioListItem> ret = Lists.newArrayList();

        // The READ_CONF check and the listing share one read transaction, so a caller without read
        // access gets no partial list.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            List<Scenario> scenarios = scenariosService.list(projectKey);
            for (Scenario scenario : scenarios) {
                ret.add(makeHead(scenario));
            }
        }
        // Trigger digests are computed only after the read transaction has closed, like the other
        // _NT calls in this class.
        for (Scenario.ScenarioListItem item : ret) {
            item.computeTriggerDigest_NT(scenariosTriggerService);
        }
        writeJSON(resp, ret);
    }


    /* ************************************************** *
     * Get
     * ************************************************** */
    @AuditedCall({"msgType", "scenario-get", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId:.+}", method=RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp,
                  @PathVariable String projectKey,
                  @PathVariable String scenarioId) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            // The full scenario definition, params included, is serialized while the read
            // transaction is still open.
            Scenario scenario = scenariosService.getMandatoryUnsafe(projectKey, scenarioId);
            writeJSON(resp, scenario);
        }
    }


    /* ************************************************** *
     * Delete
     * ************************************************** */
    @AuditedCall({"msgType", "scenario-delete", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId:.+}", method=RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp,
                     @PathVariable String projectKey,
                     @PathVariable String scenarioId) throws Exception {

        // Deletion needs WRITE_CONF. The scenario lookup runs under a read transaction, and its
        // result is thrown away, so the write transaction opens only after that lookup has
        // completed without throwing.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            // Check if scenario exists
            scenariosService.getMandatoryUnsafe(projectKey, scenarioId);
        }

        // One string serves as both the commit message and the response, for example "Deleted
        // scenario S1 from project P" for scenarioId S1 in project P.
        String message = "Deleted scenario " + scenarioId + " from project " + projectKey;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            scenariosService.delete(projectKey, scenarioId);
            t.commit(message);
        }

        writeMessage(resp, message);
    }


    /**
     * Returns the lighter list-item form of a single scenario: head fields plus its latest run
     * thread and trigger digest, instead of the full definition that get returns.
     */
    @AuditedCall({"msgType", "scenario-get", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/light", method=RequestMethod.GET)
    public void getNoParams(HttpServletRequest req, HttpServletResponse resp,
                    @PathVariable String projectKey,
                    @PathVariable String scenarioId) throws Exception {

        Scenario.ScenarioListItem ret;
        // The item is built inside the read transaction, and its digest is computed only after the
        // transaction closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            Scenario scenario = scenariosService.getMandatoryUnsafe(projectKey, scenarioId);
            ret = makeHead(scenario);
        }
        ret.computeTriggerDigest_NT(scenariosTriggerService);
        writeJSON(resp, ret);
    }


    @AuditedCall({"msgType", "scenario-get", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/payload", method=RequestMethod.GET)
    public void getPayload(HttpServletRequest req, HttpServletResponse resp,
                    @PathVariable String projectKey,
                    @PathVariable String scenarioId,
                    @RequestParam(required=false, defaultValue = "py") String extension) throws Exception {

        // The ScenarioController payload type is reused as the response shape, so the script is
        // returned under the field "script".
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            ScenarioController.ScenarioPayload scenarioPayload = new ScenarioController.ScenarioPayload();
            // The extension parameter, "py" by default, is passed straight to the service to
            // choose which payload of the scenario to read.
            scenarioPayload.script = scenariosService.getPayload(projectKey, scenarioId, extension);
            writeJSON(resp, scenarioPayload);
        }
    }


    /* ************************************************** *
     * Abort
     * ************************************************** */
    @AuditedCall({"msgType", "scenario-run-abort", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/abort", method=RequestMethod.POST)
    public void abort(HttpServletRequest req, HttpServletResponse resp,
                      @PathVariable String scenarioId,
                      @PathVariable String projectKey) throws DKUSecurityException, IOException {

        // Needs RUN_SCENARIOS, not WRITE_CONF. The scenario is resolved under a read transaction,
        // and the run thread is inspected after it has closed.
        Scenario scenario;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.RUN_SCENARIOS);
            scenario = scenariosService.getMandatoryUnsafe(projectKey, scenarioId);
        }

        // The checks run in a fixed order: no thread, then a finished thread, then a thread
        // already aborted. Only a live thread that has not been aborted receives abort. Every case
        // answers with a JSON message rather than an error status.
        ScenarioThread scenarioThread = scenarioRunsService.getMostRecentScenarioRun(scenario);
        ResponseMessage ret;
        if (scenarioThread == null) {
            ret = new ResponseMessage("the scenario is not running");
        } else if (!scenarioThread.isAlive()) {
            ret = new ResponseMessage("the scenario is not running anymore");
        } else if (scenarioThread.isAborted()) {
            ret = new ResponseMessage("the scenario has already been aborted");
        } else {
            ret = new ResponseMessage("abort requested");
            // The reason string "Aborted from public API" is recorded on the thread when it is
            // aborted.
            scenarioThread.abort("Aborted from public API");
        }
        writeJSON(resp, ret);
    }


    /* ************************************************** *
     * Create
     * ************************************************** */
    @AuditInline
    @RequestMapping(value = "/", method=RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp,
                     @PathVariable String projectKey
                      ) throws Exception {

        // The body is parsed and validated before any transaction or permission check. A missing
        // name or missing params fails through require before anything is written.
        Scenario scenario = getRequestBodyAs(req, Scenario.class);
        require(isNotBlank(scenario.getName()), "Required field 'name' is missing.");
        require(scenario.getParams() != null, "Required field 'params' is missing.");

        // A blank projectKey in the body is filled from the path, while a different one is
        // rejected. For example, body key Q on path P throws APIIllegalArgumentException with
        // ERR_PUBLICAPI_INVALID_PARAMETER.
        if (isBlank(scenario.getProjectKey())) {
            scenario.withProjectKey(projectKey);
        } else if (!projectKey.equals(scenario.getProjectKey())) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,
                "Project key " + scenario.getProjectKey() + " from scenario doesn't match project key " + projectKey + " from call");
        }

        final String fullName;
        // The WRITE_CONF check uses the user bound to the write transaction, so creation and its
        // permission check share the same transaction.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // The scenario returned by create replaces the request copy, because its id is needed
            // for fullName, which is projectKey plus "." plus that id, for example P.S1.
            scenario = scenariosService.create(scenario.projectKey, scenario);
            fullName = projectKey + "." + scenario.getId();
            t.commit("Created scenario " + fullName);
        }
        // Runs only after the try block has closed the committed transaction, so the trigger
        // service is signalled once the new scenario is stored.
        scenariosTriggerService.touchTriggerThreadExecution();

        // This method carries @AuditInline instead of @AuditedCall and emits its own
        // "scenario-create" audit event here, with the full name and the scenario type.
        auditTrailService.generic("scenario-create")
                .with("fullName", fullName)
                .with("type", scenario.getType())
                .emit();

        // The response is a list item built from the created scenario, with its digest computed
        // outside any transaction.
        Scenario.ScenarioListItem ret = makeHead(scenario);
        ret.computeTriggerDigest_NT(scenariosTriggerService);
        writeJSON(resp, ret);
    }


    /* ************************************************** *
     * Update
     * ************************************************** */
    @AuditedCall({"msgType", "scenario-save", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId:.+}", method=RequestMethod.PUT)
    public void update(HttpServletRequest req, HttpServletResponse resp,
                     @PathVariable String projectKey,
                     @PathVariable String scenarioId) throws Exception {

        // The body must carry a non-blank name and non-null params, because save writes the whole
        // definition, params included.
        Scenario scenario = getRequestBodyAs(req, Scenario.class);
        require(isNotBlank(scenario.getName()), "Required field 'name' is missing.");
        require(scenario.getParams() != null, "Required field 'params' is missing.");

        if (isBlank(scenario.getProjectKey())) {
            scenario.withProjectKey(projectKey);
        } else if (!projectKey.equals(scenario.getProjectKey())) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,
                "Project key " + scenario.getProjectKey() + " from scenario doesn't match project key " + projectKey + " from call");
        }

        // Like the project key, a blank id is filled from the path and a different one is
        // rejected. Without this check a body id could overwrite a scenario other than the one in
        // the URL.
        if (isBlank(scenario.getId())) {
            scenario.withId(scenarioId);
        } else if (!scenarioId.equals(scenario.getId())) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,
                "Scenario id " + scenario.getId() + " from scenario doesn't match id " + scenarioId + " from call");
        }

        // Built from the path values, which the checks above have made equal to the body's values,
        // for example P.S1.
        final String fullName = projectKey + "." + scenarioId;

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            // Saves the full body as the scenario's new definition, after the WRITE_CONF check in
            // the same write transaction.
            scenariosService.save(projectKey, scenario);

            t.commit("Updated scenario " + fullName);
        }

        // After the commit the trigger service is signalled, in the same way as after create.
        scenariosTriggerService.touchTriggerThreadExecution();

        writeMessage(resp, "Updated scenario %s", fullName);
    }

    @AuditedCall({"msgType", "scenario-save", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/light", method=RequestMethod.PUT)
    public void updateNoParams(HttpServletRequest req, HttpServletResponse resp,
                        @PathVariable String projectKey,
                        @PathVariable String scenarioId) throws Exception {

        // Unlike update, params are not required here, because only the fields listed below are
        // written.
        Scenario scenario = getRequestBodyAs(req, Scenario.class);
        require(isNotBlank(scenario.getName()), "Required field 'name' is missing.");

        if (isBlank(scenario.getProjectKey())) {
            scenario.withProjectKey(projectKey);
        } else if (!projectKey.equals(scenario.getProjectKey())) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Project key " + scenario.getProjectKey() + " from scenario doesn't match project key " + projectKey + " from call");
        }

        if (isBlank(scenario.getId())) {
            scenario.withId(scenarioId);
        } else if (!scenarioId.equals(scenario.getId())) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Scenario id " + scenario.getId() + " from scenario doesn't match id " + scenarioId + " from call");
        }

        final String fullName = projectKey + "." + scenarioId;

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            // Only these fields are updated, the scenario params are kept as they are
            scenariosService.saveNoParams(projectKey, scenario, Arrays.asList("active", "checklists", "description", "shortDesc", "tags", "customFields"));

            t.commit("Updated scenario " + fullName);
        }

        // The trigger service is signalled after the commit, since fields such as "active" can be
        // among those updated.
        scenariosTriggerService.touchTriggerThreadExecution();

        writeMessage(resp, "Updated scenario %s", fullName);
    }

    @AuditedCall({"msgType", "scenario-save", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/payload", method=RequestMethod.PUT)
    public void updatePayload(HttpServletRequest req, HttpServletResponse resp,
                        @PathVariable String projectKey,
                        @PathVariable String scenarioId,
                        @RequestParam(required=false, defaultValue = "py") String extension) throws Exception {

        ScenarioController.ScenarioPayload payload = getRequestBodyAs(req, ScenarioController.ScenarioPayload.class);
        // A blank script is rejected, so this endpoint cannot empty a payload.
        require(isNotBlank(payload.script), "Required field 'script' is missing.");

        // The path id is not checked against an existing scenario before the write; the service
        // receives project, id, extension and script as given.
        final String fullName = projectKey + "." + scenarioId;

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            // The extension, "py" by default, selects which payload file of the scenario is
            // written.
            scenariosService.savePayload(projectKey, scenarioId, extension, payload.script);

            t.commit("Updated scenario payload " + fullName);
        }
        writeMessage(resp, "Updated scenario payload %s", fullName);
    }



    /*  *************************************************************************
     *  Run scenario
     *  *************************************************************************
     */
    @AuditedCall({"msgType", "scenario-run", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/run", method=RequestMethod.POST)
    public void start(HttpServletRequest req,
                      HttpServletResponse resp,
                      @PathVariable String scenarioId,
                      @PathVariable String projectKey)
            throws IOException, SQLException, Exception {

        // The body is optional. An empty body gives an empty JsonObject of run parameters, and any
        // other body must parse as a JSON object.
        byte[] b = getRequestBodyData(req);
        JsonObject scenarioParams = new JsonObject();
        if (b.length > 0) {
            ByteArrayInputStream bis = new ByteArrayInputStream(b);
            scenarioParams = JSON.parse(bis, JsonObject.class);
        }

        DSSAuthCtx authCtx;
        Scenario scenario;
        // First transaction to check stuff
        try(Transaction t = transactionService.beginRead()) {
            // Cast to DSSAuthCtx because manualRun, called after the transaction closes, takes
            // that type.
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.RUN_SCENARIOS);

            LicenseStatusService.LicensingStatus status = licenseStatusService.getLicensingStatus();
            AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeaturesStatus = licenseEnforcementService.getFeaturesStatus();

            // Either kind of trigger being licensed, or an enterprise trial, is enough. For
            // example, temporal false, all triggers false and trial false throws
            // LicenseRestrictionException, while temporal true alone passes.
            final boolean temporalAllowed = licenseFeaturesStatus.temporalTriggerAllowed || status.ceEntrepriseTrial;
            final boolean otherTriggersAllowed = licenseFeaturesStatus.allScenarioTriggersAllowed || status.ceEntrepriseTrial;
            if (!temporalAllowed && !otherTriggersAllowed) {
                throw new LicenseRestrictionException("Automated triggering of scenarios is not available in your license");
            }

            scenario = scenariosService.getMandatoryUnsafe(projectKey, scenarioId);
            // A scenario with no runAsUser also requires WRITE_CONF from the caller, on top of
            // RUN_SCENARIOS.
            if (StringUtils.isBlank(scenario.runAsUser)) {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            }
        }

        // Fires the run outside any transaction, labelled "API run" and carrying the parsed
        // params. The returned TriggerFire is what the caller can use to find the run later.
        TriggerFire triggerFire = this.scenariosTriggerService.manualRun(authCtx, scenario, "API run", scenarioParams);
        writeJSON(resp, triggerFire);
    }

    @AuditedCall({"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/get-last-runs", method=RequestMethod.GET)
    public void getLastRuns(HttpServletRequest req,
                            HttpServletResponse resp,
                            @PathVariable String scenarioId,
                            @PathVariable String projectKey,
                            @RequestParam(required=false, defaultValue = "10") int limit,
                            @RequestParam(required=false, defaultValue = "false") boolean onlyFinishedRuns)
            throws IOException, SQLException, Exception {

        // limit defaults to 10 and onlyFinishedRuns to false, and both pass through unchanged. The
        // result is serialized inside the read transaction.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            writeJSON(resp, scenariosService.getLastRuns(projectKey, scenarioId, limit, onlyFinishedRuns));
        }
    }

    @AuditedCall({"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/get-runs-by-date", method=RequestMethod.GET)
    public void getRunsByDate(HttpServletRequest req,
                              HttpServletResponse resp,
                              @PathVariable String scenarioId,
                              @PathVariable String projectKey,
                              @RequestParam("fromDate") String fromDateStr,
                              @RequestParam("toDate") String toDateStr)
            throws Exception {
        // Both dates go through Joda's ISO date parser before any permission check, so a malformed
        // date fails with IllegalArgumentException even for a caller who lacks access.
        DateTimeFormatter dateParser = ISODateTimeFormat.dateParser();
        DateTime fromDate = dateParser.parseDateTime(fromDateStr);
        DateTime toDate = dateParser.parseDateTime(toDateStr);

        // This transaction only scopes the READ_CONF check. The runs are fetched after it has
        // closed.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        writeJSON(resp, scenariosService.getRunsByDate(projectKey, scenarioId, fromDate, toDate));
    }

    /**
     * No method is given in this mapping, so it answers any HTTP method. The audit type is
     * "scenarios-get-history", in the plural, since it covers all scenarios of the project.
     */
    @AuditedCall({"msgType", "scenarios-get-history", "projectKey", "${projectKey}"})
    @RequestMapping("/get-outcomes")
    public void getOutcomes(HttpServletRequest req, HttpServletResponse resp,
                            @PathVariable String projectKey,
                            @RequestParam("fromDate") String fromDateStr,
                            @RequestParam("toDate") String toDateStr,
                            @RequestParam(required=false, defaultValue = "false") boolean includeOutOfDatesScenarios)
            throws Exception {

        // The dates are parsed the same way as in getRunsByDate, and the raw strings are logged
        // below.
        DateTimeFormatter dateParser = ISODateTimeFormat.dateParser();
        DateTime fromDate = dateParser.parseDateTime(fromDateStr);
        DateTime toDate = dateParser.parseDateTime(toDateStr);

        logger.info("Collecting info for scenarios in the time range "+fromDateStr+" / "+toDateStr);

        List<Scenario> scenarios;
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authService.getTicketOrKey(req), projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // Only the scenario list is read inside the transaction. The day report is computed
            // from that list after the transaction closes, with includeOutOfDatesScenarios passed
            // through.
            scenarios = scenariosService.listUnsafe(projectKey);
        }
        writeJSON(resp, scenarioReportsService.getDayReport_NT(fromDate, toDate, scenarios, includeOutOfDatesScenarios));
    }

    @AuditedCall({"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}"})
    @RequestMapping(value = "/{scenarioId}/get-run-for-trigger", method=RequestMethod.GET)
    public void getRunOfTrigger(HttpServletRequest req,
                              HttpServletResponse resp,
                              @PathVariable String scenarioId,
                              @PathVariable String projectKey,
                              @RequestParam String triggerId,
                              @RequestParam String triggerRunId)
            throws IOException, SQLException, Exception {

        // READ_CONF is checked in its own read transaction, and the trigger-fire lookup by
        // triggerId and triggerRunId runs after it closes.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        writeJSON(resp, scenariosService.getScenarioRunStartedByTriggerFire(projectKey, scenarioId, triggerId, triggerRunId));
    }

    @AuditedCall({"msgType", "scenario-get-history", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}", "runId", "${runId}"})
    @RequestMapping(value = "/{scenarioId}/{runId}/", method=RequestMethod.GET)
    public void getRun(HttpServletRequest req,
                       HttpServletResponse resp,
                       @PathVariable String scenarioId,
                       @PathVariable String projectKey,
                       @PathVariable String runId) throws DKUSecurityException, SQLException, IOException {

        // Whether logs are included is decided inside the transaction with
        // PublicAPIJobsController.canAccessLogs, so a caller without log access still gets the run
        // details, just without logs.
        final boolean includeLogs;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            includeLogs = PublicAPIJobsController.canAccessLogs(authCtx);
        }
        writeJSON(resp, scenariosService.getScenarioRunDetails(projectKey, scenarioId, runId, includeLogs));
    }

    @AuditedCall({"msgType", "scenario-get-run-report", "projectKey", "${projectKey}", "scenarioId",
            "${scenarioId}", "runId", "${runId}"})
    @RequestMapping(value = "/{scenarioId}/{runId}/scenario-run-report", method = RequestMethod.GET)
    @ResponseBody
    public void downloadScenarioRunReport(HttpServletRequest req,
                                          HttpServletResponse resp,
                                          @PathVariable String projectKey,
                                          @PathVariable String scenarioId,
                                          @PathVariable String runId)
            throws IOException, DKUSecurityException, SQLException {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        // Fetched without logs, since the XML report only needs the run and its step runs.
        ScenariosService.ScenarioRunDetails runDetails = scenariosService.getScenarioRunDetails(projectKey, scenarioId,
                runId, false);
        // An unknown run gives a plain-text 404 instead of an exception.
        if (runDetails.scenarioRun == null) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.getWriter().write(String.format("Run %s of scenario %s not found", runId, scenarioId));
            return;
        }

        // For scenarioId S1 and runId R2, the temp file stem is S1-R2-test-scenario-report and the
        // download name is S1-R2-test-scenario-report.xml.
        final String reportFileStem = String.format("%s-%s-test-scenario-report", scenarioId, runId);
        final String reportFileName = String.format("%s.xml", reportFileStem);
        // AutoDelete removes the temp file when the try block closes, which is after the file has
        // been written to the response.
        try (AutoDelete tmpFile = DSSTempUtils.getTempFile("test-reports", reportFileStem, "xml")) {
            scenariosService.createTestScenarioRunReportFile(runDetails.scenarioRun, runDetails.stepRuns, tmpFile);
            writeFileForDownload(resp, tmpFile, "application/xml", reportFileName);
        }
    }

    @AuditedCall({"msgType", "scenario-get-step-run-report", "projectKey", "${projectKey}",
            "scenarioId", "${scenarioId}", "runId", "${runId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/{scenarioId}/{runId}/step-run-report", method = RequestMethod.GET)
    @ResponseBody
    public void downloadStepRunReport(HttpServletRequest req,
                                      HttpServletResponse resp,
                                      @PathVariable String projectKey,
                                      @PathVariable String scenarioId,
                                      @PathVariable String runId,
                                      @RequestParam String stepId)
            throws IOException, DKUSecurityException, SQLException {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        ScenariosService.ScenarioRunDetails runDetails = scenariosService.getScenarioRunDetails(projectKey, scenarioId,
                runId, false);
        if (Objects.isNull(runDetails.scenarioRun)) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.getWriter().write(String.format("Run %s of scenario %s not found", runId, scenarioId));
            return;
        }

        // Takes the first step run whose step id equals stepId. If the step did not run in this
        // run, the result is null and the handler answers 404 below.
        StepRun stepRun = runDetails.stepRuns.stream()
                .filter(sr -> sr.getStep().getId().equals(stepId))
                .findFirst()
                .orElse(null);
        if (Objects.isNull(stepRun)) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.getWriter().write(String.format("Step %s was not run in run %s of scenario %s", stepId, runId, scenarioId));
            return;
        }

        // Only steps whose type matches PytestStepRunner.META produce a report, so every other
        // step type gets a 404 with an explanatory message.
        if (!PytestStepRunner.META.getType().equals(stepRun.getStep().getType())) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.getWriter().write("Step run reports are only available for Python Unit Test steps");
            return;
        }

        // The report comes from the step's additional report items. A missing RanPythonUnitTest
        // item and an empty report both end in the 404 branch.
        ReportItem.RanPythonUnitTest ranPythonUnitTest = scenariosService.findRanPythonUnitTestItem(stepRun.getAdditionalReportItems()).orElse(null);
        if (!Objects.isNull(ranPythonUnitTest) && !StringUtils.isEmpty(ranPythonUnitTest.getRunReport())) {
            String xmlReport = ranPythonUnitTest.getRunReport();
            // The report is held as a string and streamed from memory as UTF-8 bytes. The file
            // name includes the step's name, not its id, for example
            // step-run-report-S1-R2-mystep.xml.
            writeStream(resp, new ByteArrayInputStream(xmlReport.getBytes(StandardCharsets.UTF_8)),
                    "application/xml", String.format("step-run-report-%s-%s-%s.xml", scenarioId, runId, stepRun.getStep().getName()));
        }  else {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.getWriter().write(String.format("No report file found for step %s in run %s of scenario %s", stepId, runId, scenarioId));
        }
    }

    @AuditedCall({"msgType", "get-last-test-scenario-runs-report", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
    @RequestMapping(value = "/last-test-scenario-runs-report", method = RequestMethod.GET)
    public void downloadLastTestScenarioRunsReport(HttpServletRequest req, HttpServletResponse resp,
                                                   @PathVariable String projectKey,
                                                   @RequestParam(required = false) String bundleId)
            throws DKUSecurityException, IOException, SQLException {

        // A bundle id is accepted only on an Automation node. On an Automation node a blank id is
        // replaced by the project's active bundle, and a failure to resolve it becomes an
        // IllegalArgumentException naming the project.
        if (isNotBlank(bundleId) && ApplicationConfigurator.getNodeType() != DSSNodeType.AUTOMATION) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Specifying a Bundle ID is supported only for Automation Nodes");
        }
        if (StringUtils.isBlank(bundleId) && ApplicationConfigurator.getNodeType() == DSSNodeType.AUTOMATION) {
            try {
                bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
            } catch (Exception e) {
                throw new IllegalArgumentException(
                        String.format("Failed to retrieve the active bundle on project %s", projectKey));
            }
        }
        // The privilege check runs after bundle resolution, so a failure to find the active bundle
        // is reported before any READ_CONF check.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        // A null bundleId is formatted as "null" by String.format, so on a non-Automation node
        // project P gives the stem P-null-test-scenarios-report.
        final String reportFileStem = String.format("%s-%s-test-scenarios-report", projectKey, bundleId);
        final String reportFileName = String.format("%s.xml", reportFileStem);
        try (AutoDelete tmpFile = DSSTempUtils.getTempFile("test-reports", reportFileStem, "xml")) {
            // A bundle id, whether given or resolved, selects the report for that bundle, and a
            // null id selects the project-wide report.
            if (bundleId != null) {
                scenariosService.createTestScenarioRunsReportFileForBundle(projectKey, bundleId, tmpFile);
            } else {
                scenariosService.createTestScenarioRunsReportFileForProject(projectKey, tmpFile);
            }
            writeFileForDownload(resp, tmpFile, "application/xml", reportFileName);
        }
    }

    @AuditedCall({"msgType", "get-last-test-scenario-runs-html-report", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
    @RequestMapping(value = "/last-test-scenario-runs-html-report", method = RequestMethod.GET)
    public void downloadLastTestScenarioRunsHTMLReport(HttpServletRequest req, HttpServletResponse resp,
                                                       @PathVariable String projectKey,
                                                       @RequestParam(required = false) String bundleId)
            throws DKUSecurityException, IOException, SQLException, TemplateException {

        // Bundle handling is the same as in the XML variant above.
        if (isNotBlank(bundleId) && ApplicationConfigurator.getNodeType() != DSSNodeType.AUTOMATION) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Specifying a Bundle ID is supported only for Automation Nodes");
        }
        if (StringUtils.isBlank(bundleId) && ApplicationConfigurator.getNodeType() == DSSNodeType.AUTOMATION) {
            try {
                bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
            } catch (Exception e) {
                throw new IllegalArgumentException(
                        String.format("Failed to retrieve the active bundle on project %s", projectKey));
            }
        }
        final String userName;
        final String nodeId;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // The impersonation user name and the node id are read inside the transaction and
            // passed to the HTML report, which, unlike the XML variant, is always created through
            // a single service call.
            userName = authCtx.getDSSUserForImpersonation();
            nodeId = ApplicationConfigurator.getNodeId();
        }

        final String reportFileStem = String.format("%s-%s-test-scenarios-report", projectKey, bundleId);
        final String reportFileName = String.format("%s.html", reportFileStem);
        // The same temp-file pattern as the XML report, but with an .html extension and a
        // text/html content type.
        try (AutoDelete tmpFile = DSSTempUtils.getTempFile("test-reports", reportFileStem, "html")) {
            scenariosService.createTestScenarioRunsHTMLReportFile(projectKey, bundleId, nodeId, userName, tmpFile);
            writeFileForDownload(resp, tmpFile, "text/html", reportFileName);
        }
    }

    @AuditedCall({"msgType", "get-testing-status", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
    @RequestMapping(value = "/testing-status", method = RequestMethod.GET)
    @ResponseBody
    public TestingStatus getTestingStatus(HttpServletRequest req, @PathVariable String projectKey,
                                          @RequestParam(required = false) String bundleId)
            throws DKUSecurityException, SQLException, IOException {

        // Here READ_CONF is checked before the bundle validation, and there is no active-bundle
        // resolution, so bundleId reaches the service as given, null included.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        if (isNotBlank(bundleId) && ApplicationConfigurator.getNodeType() != DSSNodeType.AUTOMATION) {
            throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Specifying a Bundle ID is supported only for Automation Nodes");
        }
        // The TestingStatus object is serialized through @ResponseBody instead of writeJSON.
        return scenariosService.getTestingStatus(projectKey, bundleId);
    }

    @AuditedCall({"msgType", "run-test-scenarios", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/run-test-scenarios", method = RequestMethod.POST)
    @ResponseBody
    public TestingStatus runTestScenarios(HttpServletRequest req, @PathVariable @Nonnull String projectKey)
            throws Exception {

        // Starting test scenarios needs RUN_SCENARIOS only. The run itself is started after the
        // read transaction has closed and returns the resulting TestingStatus.
        DSSAuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.RUN_SCENARIOS);
        }
        return scenariosService.runTestScenarios_NT(authCtx, projectKey);
    }

    @AuditedCall({"msgType", "scenario-get-trigger", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}", "triggerId", "${triggerId}", "triggerRunId", "${triggerRunId}"})
    @RequestMapping(value = "/trigger/{scenarioId}/{triggerId}", method=RequestMethod.GET)
    public void getTriggerOfScenario(HttpServletRequest req,
                       HttpServletResponse resp,
                       @PathVariable String scenarioId,
                       @PathVariable String projectKey,
                       @PathVariable String triggerId,
                       @RequestParam String triggerRunId) throws DKUSecurityException, SQLException, IOException {

        // READ_CONF is checked in a read transaction, and the trigger fire identified by triggerId
        // and the triggerRunId request parameter is fetched after it closes.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        writeJSON(resp, scenariosTriggerService.getTriggerFire(projectKey, scenarioId, triggerId, triggerRunId));
    }

    @AuditedCall({"msgType", "scenario-get-log", "projectKey", "${projectKey}", "scenarioId", "${scenarioId}", "runId", "${runId}", "stepId", "${stepId}"})
    @RequestMapping(value = "/{scenarioId}/{runId}/log", method=RequestMethod.GET)
    public void getLogs(HttpServletRequest req,
                        HttpServletResponse resp,
                        @PathVariable String projectKey,
                        @PathVariable String scenarioId,
                        @PathVariable String runId,
                        @RequestParam(defaultValue = "") String stepId)
            throws Exception {

        ScenariosService.ScenarioRunDetails runDetails;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // Log access is checked in addition to READ_CONF. A caller without it gets
            // UnauthorizedException, whereas getRun in the same case simply leaves the logs out.
            if (!PublicAPIJobsController.canAccessLogs(authCtx)) {
                throw new UnauthorizedException("Access denied", "Logs visibility is restricted. Contact your administrator if you need to access these logs");
            }
            // The run lookup stays inside the transaction, and an unknown run throws
            // NotFoundException instead of writing a 404 body by hand.
            runDetails = scenariosService.getScenarioRunDetails(projectKey, scenarioId, runId, false);
            if (runDetails.scenarioRun == null) {
                throw new NotFoundException(String.format("Run %s of scenario %s not found", runId, scenarioId));
            }
        }

        // The log file is chosen from the run details and stepId. A null result means the step did
        // not run, which is reported as NotFoundException.
        File log = ScenarioRunContext.getLogFile(runDetails, stepId);
        if (log != null) {
            // The file is resolved through the auto-decompress helper before being written as
            // text/plain.
            log = DKUFileUtils.getWithAutoDecompress(log);
            writeFileWithAutoDecompress(resp, log, "text/plain");
        } else {
            throw new NotFoundException(String.format("Step %s was not run in run %s of scenario %s", stepId, runId, scenarioId));
        }
    }

    /**
     * The logger used by getOutcomes to record the requested time range.
     */
    static DKULogger logger = DKULogger.getLogger("dip.api.jobs");
}
