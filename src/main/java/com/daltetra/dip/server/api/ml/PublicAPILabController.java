/*
 * Serves the public REST endpoints under a project's lab path that list, create, read, save and
 * delete visual analyses and list or create ML tasks inside one. Each handler first resolves the
 * caller's auth context from the request inside a read transaction and checks a project privilege:
 * READ_CONF for reads, WRITE_CONF for changes. Changes then happen in a separate write transaction
 * that is committed with a message, and results go back as JSON or as a plain message. The two
 * creation handlers emit their audit events explicitly after the work succeeds. ML task creation
 * reuses the request types and checks of PublicAPIMLLabController.
 */
package com.daltetra.dip.server.api.ml;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.coreservices.ClusteringService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.ml.clustering.guess.ClusteringGuessPolicy;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPICodes;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/publicapi/projects/{projectKey}/lab")
public class PublicAPILabController extends PublicAPIControllerBase {

    /**
     * Opens the read transactions used for auth checks and lookups, and the write transactions
     * that each changing handler commits.
     */
    @Autowired private TransactionService transactionService;

    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private PredictionService predictionService;
    @Autowired private ClusteringService clusteringService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private AnalysisDataService dataService;

    /**
     * JSON shape of one entry in the list response, copied field by field from an analysis list
     * item.
     */
    static class AnalysisRef {
        String analysisId;
        String analysisName;
        String inputDataset;
    }

    @AuditedCall({"msgType", "analysis-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Stays empty when the project has no analyses, so the response is then an empty JSON
            // array.
            List<AnalysisRef> ret = Lists.newArrayList();

            // unsafe, we check above
            for (AnalysisCoreParams.AnalysisListItem ali : analysisCRUDService.listHeadsUnsafe(projectKey, null, true)) {
                AnalysisRef ref = new AnalysisRef();
                ref.analysisId = ali.id;
                ref.analysisName = ali.name;
                ref.inputDataset = ali.inputDatasetSmartName;
                ret.add(ref);
            }

            writeJSON(resp, ret);
        }
    }
    /**
     * Request body for create: inputDataset is required, while a blank analysisName gets a
     * generated default.
     */
    static class AnalysisCreationInfo {
        public String analysisName;
        public String inputDataset;
    }

    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Declared outside the read transaction so it outlives it and can open the later write
        // transaction as the same caller.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // The body is parsed only after the privilege check passes, so a caller without WRITE_CONF
        // gets the permission error rather than a body error.
        AnalysisCreationInfo creationInfo = getRequestBodyAs(req, AnalysisCreationInfo.class);
        checkNotBlank(creationInfo.inputDataset, "Dataset not specified");
        // Example: inputDataset "orders" with no name yields "API-created visual analysis on
        // orders".
        if (StringUtils.isBlank(creationInfo.analysisName)) {
            creationInfo.analysisName = "API-created visual analysis on " + creationInfo.inputDataset;
        }

        String analysisId;
        // The write runs as the caller, and commit is reached only if create returns without
        // throwing.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            analysisId = analysisCRUDService.create(projectKey, creationInfo.inputDataset, creationInfo.analysisName);
            t.commit("Created analysis for API-created model on " + creationInfo.inputDataset);
        }

        // Emitted only after the commit, so only successful creations are audited, and it carries
        // the new analysis id, which the URL does not contain.
        auditTrailService.generic("analysis-create")
            .with("projectKey", projectKey)
            .with("datasetRef", creationInfo.inputDataset)
            .with("analysisId", analysisId)
            .emit();

        // The response wraps only the new analysis id.
        writeJSON(resp, new Id(analysisId));
    }


    @AuditedCall({"msgType", "analysis-get", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping(value = "/{analysisId}/", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String analysisId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Returns the full core settings of the analysis as JSON, read inside the same
            // transaction as the privilege check.
            AnalysisCoreParams analysis = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            writeJSON(resp, analysis);
        }
    }

    @AuditedCall({"msgType", "analysis-save", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping(value = "/{analysisId}/", method = RequestMethod.PUT)
    public void save(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String analysisId) throws Exception {
        AnalysisCoreParams acp = getRequestBodyAs(req, AnalysisCoreParams.class);

        // The blank checks come before the equals calls below, so a missing projectKey or id is
        // reported by message instead of failing on a null.
        require (StringUtils.isNotBlank(acp.projectKey), "Required field 'projectKey' is missing.");
        require (StringUtils.isNotBlank(acp.name), "Required field 'name' is missing.");
        require (StringUtils.isNotBlank(acp.id), "Required field 'id' is missing.");

        // The body must describe the analysis named in the URL: a body with id "a1" sent to the
        // URL of analysis "b2" is rejected.
        require (acp.projectKey.equals(projectKey), "Analysis projectKey does not match the requested URL");
        require (acp.id.equals(analysisId), "Analysis id does not match the requested URL");

        // Assigned inside the read transaction and reused to open the write transaction as that
        // caller.
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // Built once and used both as the commit message and as the response; project "P" and
        // analysis "x" give "Saved analysis settings for P x".
        String commitMessage = "Saved analysis settings for " + projectKey + " " + analysisId;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            analysisCRUDService.saveCore(acp, false);
            t.commit(commitMessage);
        }

        writeMessage(resp, commitMessage);
    }

    @AuditedCall({"msgType", "analysis-delete", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping(value = "/{analysisId}/", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String analysisId) throws Exception {
        // Unlike the other changing handlers, the auth context here stays inside this read
        // transaction, and the write transaction below is opened from the request instead.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // just check it exists for a nice error
            analysisCRUDService.getCoreMandatoryUnsafe(projectKey, analysisId);
        }

        // Example: analysis "x" in project "P" gives "Deleted analysis x in P".
        String commitMessage = "Deleted analysis " + analysisId + " in " + projectKey;
        // Opened from the request itself through beginWriteForAPI rather than from a stored auth
        // context.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            analysisCRUDService.delete(projectKey, analysisId);
            t.commit(commitMessage);
        }

        writeMessage(resp, commitMessage);
    }

    @AuditedCall({"msgType", "analysis-mltasks-list", "projectKey", "${projectKey}", "analysisId", "${analysisId}"})
    @RequestMapping(value = "/{analysisId}/models/", method = RequestMethod.GET)
    public void listMLLabTasks(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String analysisId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Reuses the list and item types of PublicAPIMLLabController, so both controllers
            // return the same JSON shape.
            PublicAPIMLLabController.LabRefList ret = new PublicAPIMLLabController.LabRefList();

            // unsafe, we check above
            AnalysisCoreParams.AnalysisListItem ali = analysisCRUDService.getHeadMandatoryUnsafe(projectKey, analysisId, true);
            // One entry per ML task head; the analysis id and input dataset are copied from the
            // parent analysis into every entry.
            for (AnalysisCRUDService.MLTaskHead mth : ali.mlTasks) {
                PublicAPIMLLabController.NamedLabRef nlr = new PublicAPIMLLabController.NamedLabRef();

                nlr.analysisId = ali.id;

                nlr.mlTaskId = mth.mlTaskId;
                nlr.mlTaskName = mth.name;
                // The task type enum is sent as its string form.
                nlr.taskType = mth.taskType.toString();
                nlr.inputDataset = ali.inputDatasetSmartName;
                ret.mlTasks.add(nlr);
            }

            writeJSON(resp, ret);
        }
    }

    @AuditInline
    @RequestMapping(value = "/{analysisId}/models/", method = RequestMethod.POST)
    public void createMLTask(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String analysisId) throws Exception {
        AuthCtx authCtx;
        // First read transaction: only authentication and the WRITE_CONF check, before the body is
        // parsed.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        PublicAPIMLLabController.AnalysisAndMLTaskCreationInfo creationInfo = getRequestBodyAs(req, PublicAPIMLLabController.AnalysisAndMLTaskCreationInfo.class);
        // The creation body goes through the same check used by PublicAPIMLLabController before
        // any analysis is loaded.
        PublicAPIMLLabController.getAndCheckMLTaskCreation(creationInfo);

        MLSparkParams sparkParams;
        AnalysisCoreParams acp;
        // Second read transaction: loads the analysis and resolves the backend and Spark settings
        // that the task creation needs.
        try (Transaction t = transactionService.beginRead()) {
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);

            // Rejected before isSparkBased is called, which would otherwise be called on a null.
            if (creationInfo.backendType == null) {
                throw ErrorContext.iae("Invalid ML Backend type");
            }

            if (creationInfo.backendType.isSparkBased()) {
                // The cluster is chosen for this caller and project; a blank sparkConfig falls
                // back to the name of that cluster's default Spark config.
                SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getSparkSettings();
                if (StringUtils.isBlank(creationInfo.sparkConfig)) {
                    creationInfo.sparkConfig = sparkSettings.getDefault().name;
                }

                // Validate
                sparkSettings.getByName(creationInfo.sparkConfig);
                // Built from the resolved config name, so the default chosen above is what reaches
                // the services.
                sparkParams = RecipeCreationUtils.setupMLSparkParams(authCtx, projectKey, creationInfo.sparkConfig, creationInfo.useGlobalMetastore);
            } else {
                // Non-Spark backends pass null Spark params to the creation services.
                sparkParams = null;
            }
            if (creationInfo.backendType == MLTask.BackendType.KERAS) {
                // Keras backends also require the caller's auth context to pass this safe-code
                // check.
                authCtx.failIfNoSafeCode("use a custom Keras architecture");
            }

            if (creationInfo.backendType == MLTask.BackendType.VERTICA) {
                // Vertica ML backend is rejected
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot create new analysis and ML task: Vertica ML backend is no longer supported");
            }
        }

        if ("PREDICTION".equals(creationInfo.taskType)) {
            // Loads the cached unfiltered data of the analysis outside any transaction, so the
            // target column can be checked against its actual columns.
            MemScriptRunner.TableWithReport dataTable = dataService.getCachedUnfiltered_NOTRANSACTION(acp, authCtx);
            // The lookup is by exact column name: a targetVariable "price" that is absent from the
            // table ends the request with an invalid-parameter error.
            if (!dataTable.table.columns.containsKey(creationInfo.targetVariable)) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Invalid target variable '" + creationInfo.targetVariable + "', not present in analysis");
            }
        }

        // Only the exact string "PREDICTION" takes the prediction path; any other taskType,
        // including null, goes to clustering.
        String mlTaskId = null;
        if ("PREDICTION".equals(creationInfo.taskType)) {
            // Enum valueOf throws for a guessPolicy that names no constant, and for a null one,
            // before any task is created.
            PredictionGuessPolicy pgp = PredictionGuessPolicy.valueOf(creationInfo.guessPolicy);
            // The _NT service call runs outside a transaction and returns the new task id used for
            // the audit and the response.
            mlTaskId = predictionService.createAndGuess_NT(authCtx, acp, creationInfo.targetVariable, null, creationInfo.backendType, sparkParams, pgp,
                    PublicAPIMLLabController.getAndCheckPredictionType(creationInfo.predictionType),
                    creationInfo.timeVariable, creationInfo.timeseriesIdentifiers,
                    creationInfo.treatmentVariable);
            // The prediction audit event also records the target variable, which the clustering
            // event lacks.
            auditTrailService.generic("analysis-prediction-task-create")
                .with("projectKey", projectKey)
                .with("analysisId", analysisId)
                .with("inputDatasetRef", creationInfo.inputDataset)
                .with("mlTaskId", mlTaskId)
                .with("targetVariable", creationInfo.targetVariable)
                .emit();
        } else {
            ClusteringGuessPolicy cgp = ClusteringGuessPolicy.valueOf(creationInfo.guessPolicy);
            // Clustering needs no target variable, only the backend, the Spark params and the
            // guess policy.
            mlTaskId = clusteringService.createAndGuess_NT(authCtx, acp, creationInfo.backendType, sparkParams, cgp);
            auditTrailService.generic("analysis-clustering-task-create")
                .with("projectKey", projectKey)
                .with("analysisId", analysisId)
                .with("inputDatasetRef", creationInfo.inputDataset)
                .with("mlTaskId", mlTaskId)
                .emit();
        }
        // The response pairs the analysis id from the URL with the newly created task id.
        writeJSON(resp, new PublicAPIMLLabController.LabRef(analysisId, mlTaskId));
    }

    /**
     * Static logger with a fixed category name rather than one derived from the class.
     */
    static DKULogger logger = DKULogger.getLogger("dku.api.analysis.controller");

}
