/*
 * Serves the public REST API for the ML lab under /publicapi/projects/{projectKey}/models. It
 * covers creating analyses and ML tasks, guessing and saving their settings, training and queues,
 * reading per-model results, deploying to the flow, exporting scoring code and generating model
 * documentation. Almost every handler runs the same sequence: open a read transaction, resolve the
 * caller from the request, check a project-level READ_CONF or WRITE_CONF privilege, and load the
 * ML task so an unknown task fails early. Only after the transaction closes does it parse and
 * check any full model id against the project and call the prediction or clustering service picked
 * by the task type. Writes use a separate write transaction, and audit events come from the
 * AuditedCall annotation or are emitted inline. Per-feature state that getMLTaskSettings strips
 * from replies is restored by saveMLTaskSettings through mergeFeatureStateFromMLTask.
 */
package com.daltetra.dip.server.api.ml;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.coreservices.ClusteringService;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.docgen.ModelDocumentGenerationService;
import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesMeta;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesService;
import com.daltetra.dip.analysis.ml.clustering.guess.ClusteringGuessPolicy;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringScatterplotSample;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.DecisionTreeSummary;
import com.daltetra.dip.analysis.model.prediction.EnsembleParams;
import com.daltetra.dip.analysis.model.prediction.PerTimeSeriesMetrics;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TimeseriesEvaluationForecasts;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesPredictionPermutationImportance;
import com.daltetra.dip.analysis.model.prediction.TimeseriesResiduals;
import com.daltetra.dip.analysis.model.prediction.TimestepParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PreprocessingParams;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalml.mlflow.DatabricksUtilsKernelProtocol;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scoring.exports.ExportAndRegisterMLflowModelInFutureThread;
import com.daltetra.dip.scoring.exports.JarScoring;
import com.daltetra.dip.scoring.exports.MLflowScoring;
import com.daltetra.dip.scoring.exports.PMMLScoring;
import com.daltetra.dip.scoring.exports.PythonScoring;
import com.daltetra.dip.scoring.exports.ScoringExporter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPICodes;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/models")
public class PublicAPIMLLabController extends PublicAPIControllerBase {
    /**
     * Opens the read transactions that wrap every privilege check and metadata read, and the write
     * transactions used when an analysis is created, settings are saved or a task is deleted.
     */
    @Autowired
    private TransactionService transactionService;
    /**
     * Resolves the caller from the request's ticket or key. Each handler calls it inside a read
     * transaction before anything else touches project data.
     */
    @Autowired
    private MetaAuthService authService;
    /**
     * Project-level privilege checks. WRITE_CONF guards handlers that create, change, compute,
     * train or deploy, and READ_CONF guards the read-only ones.
     */
    @Autowired
    private IPermissionsService permissionsService;
    /**
     * Shared ML task bookkeeping used here: the guessing and training flags, the training queues,
     * model deletion, split cleanup and model user metadata.
     */
    @Autowired
    private MLBaseService mlBaseService;
    /**
     * Prediction-specific operations: guessing, training, status, snippets, post-training
     * computations and ensembles.
     */
    @Autowired
    private PredictionService predictionService;
    /**
     * Clustering counterpart of predictionService, used whenever the task type is CLUSTERING or,
     * in the status and pre-train checks, any type other than PREDICTION.
     */
    @Autowired
    private ClusteringService clusteringService;
    /**
     * Emits the audit events that handlers marked AuditInline, or left without AuditedCall, raise
     * themselves.
     */
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private PredictionRecipesService predictionRecipesService;
    @Autowired
    private ClusteringRecipesService clusteringRecipesService;
    @Autowired
    private AnalysisDataService dataService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    /**
     * Lists and reads project recipes. redeployToFlow uses it to locate the training recipe to
     * update.
     */
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private ModelDocumentGenerationService modelDocumentGenerationService;
    /**
     * Runs the registry export as a background future and returns a FutureResponse to the caller.
     */
    @Autowired
    private FutureService futureService;

    /**
     * Request body of create(). It is deserialised by getRequestBodyAs and validated by
     * getAndCheckMLTaskCreation before any storage is touched. Either analysisId names an existing
     * analysis, or inputDataset is used to create a new one.
     */
    static class AnalysisAndMLTaskCreationInfo {
        /**
         * When not blank, this existing analysis is used and no new analysis is created.
         * inputDataset is then only used in audit events.
         */
        public String analysisId;
        /**
         * Optional. When blank and a new analysis is created, create() builds a name from the task
         * type, target variable and input dataset.
         */
        public String analysisName;
        /**
         * Smart reference to the input dataset. It is required only when analysisId is blank.
         */
        public String inputDataset;

        public String taskType; // either "PREDICTION" or "CLUSTERING"
        public String targetVariable; // valid only for PREDICTION
        /**
         * Must be non-null. The VERTICA constant is rejected, and Spark-based values make create()
         * build Spark params.
         */
        public MLTask.BackendType backendType;
        /**
         * Name of a Spark configuration, read only for Spark-based backends. A blank value is
         * replaced with the name of the project's default configuration.
         */
        public String sparkConfig = "default";
        /**
         * Passed unchanged to RecipeCreationUtils.setupMLSparkParams and may stay null.
         */
        public Boolean useGlobalMetastore;
        /**
         * Name of a PredictionGuessPolicy or ClusteringGuessPolicy constant, depending on
         * taskType. It is matched exactly with valueOf, so case matters.
         */
        public String guessPolicy;
        public String predictionType; // Optional. Valid only for PREDICTION.
        public String timeVariable; // Valid only for timeseries PREDICTION.
        public List<String> timeseriesIdentifiers; // Valid only for timeseries PREDICTION.
        public String treatmentVariable; // Valid only for PREDICTION.
    }

    /**
     * JSON reply naming an ML task by its analysis id and task id. create() returns it directly,
     * and NamedLabRef and SessionRet extend it with more fields.
     */
    public static class LabRef {
        public String analysisId;
        public String mlTaskId;

        /**
         * No-argument constructor. Subclasses rely on it and then fill the fields one by one.
         */
        LabRef() {
        }

        LabRef(String analysisId, String mlTaskId) {
            this.analysisId = analysisId;
            this.mlTaskId = mlTaskId;
        }
    }

    /**
     * Creates an ML task, creating its analysis first when no analysisId is given, and replies
     * with a LabRef holding both ids. Auditing is inline, so analysis creation and task creation
     * each emit their own event. The work is split over separate transactions: the privilege
     * check, an optional committed write for the analysis, a read for core params and Spark setup,
     * and finally the guess call with no transaction open.
     */
    @AuditInline
    @RequestMapping(value = "/lab/", method = RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey)
            throws Exception {
        // Declared outside the try block so the resolved caller stays usable after the read
        // transaction closes, for the KERAS check, the write transaction and the service calls.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // WRITE_CONF is required because the call always creates an ML task and may also
            // create an analysis.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // The body is parsed only after the privilege check, so callers without WRITE_CONF are
        // refused before their input is looked at.
        AnalysisAndMLTaskCreationInfo creationInfo = getRequestBodyAs(req, AnalysisAndMLTaskCreationInfo.class);
        // Rejects a missing task type, backend or guess policy and checks prediction-only fields.
        // It does not look at analysisId or inputDataset, which is why the next check exists.
        getAndCheckMLTaskCreation(creationInfo);

        // First point where a request with both analysisId and inputDataset blank fails, with an
        // EMPTY_PARAMETER code.
        checkArgument(StringUtils.isNotBlank(creationInfo.analysisId) || StringUtils.isNotBlank(creationInfo.inputDataset),
                PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                "Either analysisId or inputDataset must be provided");

        String analysisId;
        // An explicit analysisId wins even when inputDataset is also sent. No analysis is created
        // then, and the target variable is only checked later, against the analysis data.
        if (StringUtils.isNotBlank(creationInfo.analysisId)) {
            analysisId = creationInfo.analysisId;
        } else {
            // Only when no name was supplied does the PREDICTION path check the target against the
            // dataset schema. A caller that gives analysisName skips this early check and relies
            // on the later one.
            if (StringUtils.isBlank(creationInfo.analysisName)) {
                if ("PREDICTION".equals(creationInfo.taskType)) {
                    try (Transaction t = transactionService.beginRead()) {
                        // Checks the target against the dataset schema before anything is written,
                        // so a bad target fails without creating an empty analysis. The dataset
                        // read happens in its own short read transaction.
                        Dataset ds = datasetAccessService.getMandatoryUnsafe(projectKey, creationInfo.inputDataset);
                        if (ds.getSchema().getColumn(creationInfo.targetVariable) == null) {
                            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                                    "Invalid target variable '" + creationInfo.targetVariable + "', not present in dataset " + creationInfo.inputDataset);
                        }
                    }
                    // Example: target 'price' on dataset 'sales' gives 'API-created prediction
                    // model for price on sales'. A clustering task on 'sales' gives 'API-created
                    // clustering model on sales'.
                    creationInfo.analysisName = "API-created prediction model for " + creationInfo.targetVariable
                            + " on " + creationInfo.inputDataset;
                } else {
                    creationInfo.analysisName = "API-created clustering model on " + creationInfo.inputDataset;
                }
            }
            // A KERAS backend requires the caller to be allowed to run custom code, otherwise
            // failIfNoSafeCode throws with this action text. The check runs only on the path that
            // creates a new analysis.
            if (creationInfo.backendType == MLTask.BackendType.KERAS) {
                authCtx.failIfNoSafeCode("use a custom Keras architecture");
            }

            // The analysis is created and committed in its own write transaction as the calling
            // user, so it stays in place even if task creation fails afterwards.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                analysisId = analysisCRUDService.create(projectKey, creationInfo.inputDataset, creationInfo.analysisName);
                t.commit("Created analysis for API-created model on " + creationInfo.inputDataset);
            }
            // Audited inline after the commit, so the event is emitted only once the analysis
            // exists.
            auditTrailService.generic("analysis-create").with("projectKey", projectKey)
                    .with("datasetRef", creationInfo.inputDataset).with("analysisId", analysisId).emit();
        }

        final AnalysisCoreParams acp;
        final MLSparkParams sparkParams;
        // Reads the analysis core params and resolves Spark settings inside one read transaction.
        // getCoreMandatory is the call that ties the request to an existing analysis.
        try (Transaction t = transactionService.beginRead()) {
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            if (creationInfo.backendType == null) {
                throw ErrorContext.iae("Invalid ML Backend type");
            }
            // Only Spark-based backends get Spark params. For every other backend sparkParams
            // stays null and is passed as null to the guess call.
            if (creationInfo.backendType.isSparkBased()) {
                SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getSparkSettings();
                // A blank sparkConfig falls back to the name of the default entry in the Spark
                // settings chosen for the project by ClusterSelector.
                if (StringUtils.isBlank(creationInfo.sparkConfig)) {
                    creationInfo.sparkConfig = sparkSettings.getDefault().name;
                }
                // The configuration returned by this lookup is not kept. Only the name goes on to
                // setupMLSparkParams along with the caller and useGlobalMetastore.
                sparkSettings.getByName(creationInfo.sparkConfig);
                sparkParams = RecipeCreationUtils.setupMLSparkParams(authCtx, projectKey, creationInfo.sparkConfig,
                        creationInfo.useGlobalMetastore);
            } else {
                sparkParams = null;
            }
        }

        // Second target check, made against the analysis's cached unfiltered data rather than the
        // dataset schema. It covers the path where an existing analysisId was given and the schema
        // check never ran, and it runs with no transaction open.
        if ("PREDICTION".equals(creationInfo.taskType)) {
            MemScriptRunner.TableWithReport dataTable = dataService.getCachedUnfiltered_NOTRANSACTION(acp, authCtx);
            if (!dataTable.table.columns.containsKey(creationInfo.targetVariable)) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                        "Invalid target variable '" + creationInfo.targetVariable + "', not present in analysis");
            }
        }

        final String mlTaskId;
        if ("PREDICTION".equals(creationInfo.taskType)) {
            // valueOf succeeds here because getAndCheckMLTaskCreation already tested guessPolicy
            // against the same enum for PREDICTION.
            PredictionGuessPolicy pgp = PredictionGuessPolicy.valueOf(creationInfo.guessPolicy);
            // getAndCheckPredictionType returns null for a blank predictionType, so the guess runs
            // without an explicit type. Time variable, identifiers and treatment variable are
            // forwarded exactly as sent.
            mlTaskId = predictionService.createAndGuess_NT(authCtx, acp, creationInfo.targetVariable, null, creationInfo.backendType,
                    sparkParams, pgp, getAndCheckPredictionType(creationInfo.predictionType), creationInfo.timeVariable, creationInfo.timeseriesIdentifiers, creationInfo.treatmentVariable);
            auditTrailService.generic("analysis-prediction-task-create").with("projectKey", projectKey)
                    .with("analysisId", analysisId).with("inputDatasetRef", creationInfo.inputDataset)
                    .with("mlTaskId", mlTaskId).with("targetVariable", creationInfo.targetVariable).emit();
        } else {
            // Only CLUSTERING reaches this branch, because the validator rejects every task type
            // other than the two exact strings.
            ClusteringGuessPolicy cgp = ClusteringGuessPolicy.valueOf(creationInfo.guessPolicy);
            mlTaskId = clusteringService.createAndGuess_NT(authCtx, acp, creationInfo.backendType, sparkParams, cgp);
            auditTrailService.generic("analysis-clustering-task-create").with("projectKey", projectKey)
                    .with("analysisId", analysisId).with("inputDatasetRef", creationInfo.inputDataset)
                    .with("mlTaskId", mlTaskId).emit();
        }

        // The reply carries both ids, so a caller that let create() build the analysis learns its
        // new analysisId here.
        writeJSON(resp, new LabRef(analysisId, mlTaskId));
    }

    /**
     * Validates a creation body without touching storage. It throws APIIllegalArgumentException on
     * the first problem, with an EMPTY_PARAMETER code for missing values and INVALID_PARAMETER for
     * bad ones. Checks run in a fixed order: task type present, backend present and not VERTICA,
     * guess policy present, then the rules for the task type. It is static and reads only its
     * argument.
     */
    public static void getAndCheckMLTaskCreation(AnalysisAndMLTaskCreationInfo creationInfo) {
        if (StringUtils.isBlank(creationInfo.taskType)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                    "Task type not specified (must be PREDICTION or CLUSTERING)");
        }

        // A null backendType stands for both a missing field and, as the message says, a value
        // that could not be read. The list of valid backends shown to the caller is
        // BackendType.values() with VERTICA removed.
        if (creationInfo.backendType == null) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                    "Backend type not specified or invalid. Valid backend are: " + JSON.log(ArrayUtils.removeElement(MLTask.BackendType.values(), MLTask.BackendType.VERTICA)));
        } else if (creationInfo.backendType == MLTask.BackendType.VERTICA) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot create ML task: Vertica ML backend is no longer supported");
        }

        // Only presence is checked here. Whether the name is a real policy depends on the task
        // type and is checked in the branches below.
        if (StringUtils.isBlank(creationInfo.guessPolicy)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                    "Guess policy not specified");
        }

        if ("PREDICTION".equals(creationInfo.taskType)) {
            // A PREDICTION task needs a target variable. Its presence in the data is checked later
            // in create(), not here.
            if (StringUtils.isBlank(creationInfo.targetVariable)) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                        "Target variable not specified");
            }
            // Called only for its exception: an unknown predictionType fails with the list of
            // valid types, and the returned value is dropped.
            getAndCheckPredictionType(creationInfo.predictionType);
            // TIMESERIES_FORECAST is the only prediction type that requires a time variable. For
            // other types a blank timeVariable passes.
            if (PredictionMLTask.PredictionType.TIMESERIES_FORECAST.name().equals(creationInfo.predictionType) && StringUtils.isBlank(creationInfo.timeVariable)) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                        "Time variable not specified");
            }
            // Turns a failed enum lookup into an API error listing the valid PredictionGuessPolicy
            // names. Example: 'default' fails when the constant is spelled in upper case.
            try {
                PredictionGuessPolicy.valueOf(creationInfo.guessPolicy);
            } catch (IllegalArgumentException e) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                        "Guess policy is invalid. Valid policies are: " + JSON.log(PredictionGuessPolicy.values()));
            }
        } else if ("CLUSTERING".equals(creationInfo.taskType)) {
            // A clustering task rejects predictionType. Other prediction-only fields, such as
            // targetVariable or timeVariable, are ignored rather than rejected.
            if (StringUtils.isNotBlank(creationInfo.predictionType)) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                        "Cannot specify a prediction type for a non-prediction problem");
            }
            try {
                ClusteringGuessPolicy.valueOf(creationInfo.guessPolicy);
            } catch (IllegalArgumentException e) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                        "Guess policy is invalid. Valid policies are: " + JSON.log(ClusteringGuessPolicy.values()));
            }
        } else {
            // Any non-blank task type other than the exact strings PREDICTION and CLUSTERING ends
            // here. Matching is case-sensitive, so 'prediction' fails.
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Task type is invalid. Valid task types are PREDICTION and CLUSTERING");
        }
    }

    /**
     * One element of listMLLabTasks' reply. To the inherited ids it adds the analysis and task
     * display names, the task type string and the analysis input dataset.
     */
    static class NamedLabRef extends LabRef {
        String analysisName;
        String mlTaskName;
        String taskType;
        String inputDataset;
    }

    /**
     * Wrapper that makes the list reply a JSON object with an mlTasks array. The array is empty
     * when the project has no ML tasks.
     */
    static class LabRefList {
        List<NamedLabRef> mlTasks = new ArrayList<>();
    }

    /**
     * Re-runs settings guessing on an existing task and returns the updated task. For prediction
     * tasks only one driver is used, in this priority: targetVariable, timeVariable,
     * timeseriesIdentifiers, predictionType, then a plain reguess. Sending a higher-priority
     * driver together with a lower one is refused, not silently ignored. fullReguess, true by
     * default, goes to every driver except the plain reguess. Clustering tasks ignore all optional
     * parameters.
     */
    @AuditedCall({"msgType", "analysis-mltask-guess", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/guess", method = {RequestMethod.PUT, RequestMethod.POST})
    public @ResponseBody MLTask guessMLTaskSettings(HttpServletRequest req,
                                                    @PathVariable String projectKey,
                                                    @PathVariable String analysisId,
                                                    @PathVariable String mlTaskId,
                                                    @RequestParam(required = false) String predictionType,
                                                    @RequestParam(required = false) String targetVariable,
                                                    @RequestParam(required = false) String timeVariable,
                                                    @RequestParam(required = false) List<String> timeseriesIdentifiers,
                                                    @RequestParam(required = false, defaultValue = "true") boolean fullReguess) throws Exception {
        final AuthCtx authCtx;
        final AnalysisCoreParams acp;
        final MLTaskLoc loc;
        final MLTask mlTask;
        // Caller, analysis core params and task are read in one read transaction. getCoreMandatory
        // fails for an unknown analysis before the task is loaded.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        // Refuses to start a new guess while one is already running for the same task location.
        // The flag is read after the read transaction has closed.
        if (mlBaseService.isGuessing(loc)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE,
                    "ML Task is already in guessing state. Wait for guessing to finish");
        }

        // taskType decides the cast below, so a task reporting PREDICTION is expected to be a
        // PredictionMLTask instance.
        if (mlTask.taskType.equals(MLTask.MLTaskType.PREDICTION)) {
            PredictionMLTask pml = (PredictionMLTask) mlTask;
            // targetVariable has top priority. A new target can change everything else, which is
            // why every other driver is refused alongside it.
            if (StringUtils.isNotBlank(targetVariable)) {
                if (StringUtils.isNotBlank(predictionType)) {
                    throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                            "predictionType cannot be specified when targetVariable is provided");
                }
                if (StringUtils.isNotBlank(timeVariable)) {
                    throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                            "timeVariable cannot be specified when targetVariable is provided");
                }
                // Tested for null, not emptiness, so an empty identifier list still counts as
                // provided and is refused here.
                if (timeseriesIdentifiers != null) {
                    throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                            "timeseriesIdentifiers cannot be specified when targetVariable is provided");
                }
                return predictionService.reguessWithTarget_NT(authCtx, acp, loc, pml, targetVariable, fullReguess);
            } else if (StringUtils.isNotBlank(timeVariable)) {
                if (StringUtils.isNotBlank(predictionType)) {
                    throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                            "predictionType cannot be specified when timeVariable is provided");
                }
                if (timeseriesIdentifiers != null) {
                    throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                            "timeseriesIdentifiers cannot be specified when timeVariable is provided");
                }
                // Reguessing from a time variable needs the time series forecasting subclass.
                // Other prediction tasks are refused before the cast.
                if (!(pml instanceof PredictionMLTask.TimeseriesForecastingMLTask)) {
                    throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                            "Guessing with time variable is only available for time series forecast ML tasks");
                }
                return predictionService.reguessWithTimeVariable_NT(authCtx, acp, loc, (PredictionMLTask.TimeseriesForecastingMLTask) pml, timeVariable, fullReguess);
            } else if (timeseriesIdentifiers != null) {
                if (StringUtils.isNotBlank(predictionType)) {
                    throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                            "predictionType cannot be specified when timeseriesIdentifiers is provided");
                }
                if (!(pml instanceof PredictionMLTask.TimeseriesForecastingMLTask)) {
                    throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                            "Guessing with time series identifiers is only available for time series forecast ML tasks");
                }
                return predictionService.reguessWithTimeseriesIdentifiers_NT(authCtx, acp, loc, (PredictionMLTask.TimeseriesForecastingMLTask) pml, timeseriesIdentifiers, fullReguess);
            } else if (StringUtils.isNotBlank(predictionType)) {
                // An invalid predictionType fails inside getAndCheckPredictionType with the list
                // of valid types, before the service is called.
                return predictionService.reguessWithType_NT(authCtx, acp, loc, pml, getAndCheckPredictionType(predictionType), fullReguess);
            } else {
                // With no driver given, the task is reguessed from its current settings and
                // fullReguess is not passed on.
                return predictionService.reguess_NT(authCtx, acp, loc, pml);
            }
        } else if (mlTask.taskType.equals(MLTask.MLTaskType.CLUSTERING)) {
            // Clustering reguessing uses no request parameter at all, not even fullReguess.
            return clusteringService.reguess_NT(authCtx, acp, loc, (ClusteringMLTask) mlTask);
        } else {
            // Other task types, such as the LLM ones, cannot be reguessed through this route and
            // get an INVALID_STATE error.
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE,
                    "Wrong task type: " + mlTask.taskType);
        }
    }

    /**
     * JSON body of reguessWithForecastingParams. The nullable fields reach the service as null
     * when absent. updateAlgorithmSettings is initialised to true, so it stays true unless the
     * body sets it.
     */
    public static class ForecastingParams {
        @Nullable
        TimestepParams timestepParams;
        @Nullable
        Long forecastHorizon;
        @Nullable
        Long validationHorizons;
        boolean updateAlgorithmSettings = true;
    }

    /**
     * Reguesses a time series forecasting task from new timestep, horizon and validation settings,
     * and returns the updated task as the response body. It uses the same sequence as
     * guessMLTaskSettings: privilege check and reads in one transaction, refusal while guessing,
     * then a type check before the cast.
     */
    @AuditedCall({"msgType", "analysis-mltask-reguess-with-forecasting-params", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @ResponseBody
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/reguess-with-forecasting-params", method = RequestMethod.POST)
    public PredictionMLTask.TimeseriesForecastingMLTask reguessWithForecastingParams(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @RequestBody ForecastingParams forecastingParams
    ) throws Exception {
        final AuthCtx authCtx;
        final AnalysisCoreParams acp;
        final MLTaskLoc loc;
        final MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        if (mlBaseService.isGuessing(loc)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE,
                    "ML Task is already in guessing state. Wait for guessing to finish");
        }

        // instanceof rejects clustering tasks and non-forecasting prediction tasks with the same
        // message. A null task would also fail this test.
        if (!(mlTask instanceof PredictionMLTask.TimeseriesForecastingMLTask)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "ML Task is not a time series forecasting ML task");
        }

        // All four body fields are forwarded as given, note the order: updateAlgorithmSettings
        // comes before validationHorizons in the service call.
        return predictionService.reguessWithTimestepParams_NT(authCtx, acp, loc, (PredictionMLTask.TimeseriesForecastingMLTask) mlTask,
                forecastingParams.timestepParams, forecastingParams.forecastHorizon, forecastingParams.updateAlgorithmSettings,
                forecastingParams.validationHorizons);
    }

    /**
     * Turns an optional prediction type name into the enum. Null or blank input gives null, which
     * callers treat as no type given. A name that does not exactly match a constant raises
     * INVALID_PARAMETER with the valid types and the received value, keeping the lookup failure as
     * the cause.
     */
    @Nullable
    public static PredictionMLTask.PredictionType getAndCheckPredictionType(String predictionType) throws APIIllegalArgumentException {
        if (StringUtils.isNotBlank(predictionType)) {
            try {
                return PredictionMLTask.PredictionType.valueOf(predictionType);
            } catch (IllegalArgumentException e) {
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                        "Prediction type is invalid. Valid types are: " + JSON.log(PredictionMLTask.PredictionType.values()) + ", got '" + predictionType + "'", e);
            }
        } else {
            return null;
        }
    }

    /**
     * Lists every ML task of every analysis in the project, one NamedLabRef per task, so an
     * analysis without tasks adds nothing. Only READ_CONF is needed, and both the listing and the
     * JSON write happen inside the read transaction.
     */
    @AuditedCall({"msgType", "analysis-mltasks-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/lab/", method = RequestMethod.GET)
    public void listMLLabTasks(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            LabRefList ret = new LabRefList();
            // Flattens analyses and their task heads in the order the service returns them. The
            // analysis name and input dataset are repeated on each of the analysis's tasks.
            for (AnalysisCoreParams.AnalysisListItem ali : analysisCRUDService.listHeadsUnsafe(projectKey, null, true)) {
                for (AnalysisCRUDService.MLTaskHead mth : ali.mlTasks) {
                    NamedLabRef nlr = new NamedLabRef();
                    nlr.analysisId = ali.id;
                    nlr.analysisName = ali.name;
                    nlr.mlTaskId = mth.mlTaskId;
                    nlr.mlTaskName = mth.name;
                    // The task type is sent as the enum's string form, for example PREDICTION or
                    // CLUSTERING.
                    nlr.taskType = mth.taskType.toString();
                    nlr.inputDataset = ali.inputDatasetSmartName;
                    ret.mlTasks.add(nlr);
                }
            }
            writeJSON(resp, ret);
        }
    }

    /**
     * Returns the stored ML task as JSON after cleanupFeatureStateFromMLTask has blanked each
     * feature's state and autoReason. Those values are not lost: when the settings are posted
     * back, saveMLTaskSettings copies them from the stored task for unchanged features.
     */
    @AuditedCall({"msgType", "analysis-task-get-settings", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/settings", method = RequestMethod.GET)
    public void getMLTaskSettings(HttpServletRequest req, HttpServletResponse resp,
                                  @PathVariable String projectKey,
                                  @PathVariable String analysisId,
                                  @PathVariable String mlTaskId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            MLTask mlTask = analysisCRUDService.getMLTask(loc);
            // Only the object just loaded is changed, and nothing is saved in this handler, so the
            // cleanup shapes the reply alone.
            cleanupFeatureStateFromMLTask(mlTask);
            writeJSON(resp, mlTask);
        }
    }

    /**
     * Replaces a task's settings with the request body. The body is parsed and VERTICA is refused
     * before any privilege check. The check then runs in a read transaction, and the stored task
     * is loaded, its feature state merged in, and the new task saved and committed inside a single
     * write transaction opened as the caller.
     */
    @AuditedCall({"msgType", "analysis-task-save-settings", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/settings", method = RequestMethod.POST)
    public void saveMLTaskSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                                   @PathVariable String analysisId, @PathVariable String mlTaskId) throws Exception {
        // Initialised to null so it is definitely assigned for the write transaction. The read
        // block either sets it or throws.
        AuthCtx authCtx = null;
        MLTask task = getRequestBodyAs(req, MLTask.class);
        if (task.backendType == MLTask.BackendType.VERTICA) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot modify ML task settings: Vertica ML backend is no longer supported");
        }
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            // The incoming features carry no bookkeeping when they come from getMLTaskSettings.
            // Merging against the stored task, read in this same write transaction, restores state
            // for unchanged features and flags the others as userModified before the save.
            mergeFeatureStateFromMLTask(task, analysisCRUDService.getMLTask(loc));
            analysisCRUDService.saveMLTask(loc, task, false);
            t.commit("Saved ML Task settings for " + projectKey + " " + analysisId + " " + mlTaskId);
        }
    }

    /**
     * Rebuilds per-feature bookkeeping on the incoming task from the stored one, changing task in
     * place feature by feature. A feature equal to the stored one (ignoring state and autoReason)
     * takes back the stored state and autoReason. A changed feature gets a fresh userModified
     * state that keeps the stored recordedMeaning. A feature absent from the stored task gets a
     * fresh userModified state. Example: if only 'age' changed, 'age' is flagged and every other
     * feature keeps its stored state.
     */
    private void mergeFeatureStateFromMLTask(MLTask task, MLTask original) {
        // Both per_feature maps are read without null checks, so both tasks must carry
        // preprocessing params with a per_feature map.
        Map<String, FeaturePreprocessingParams> newFeatures = task.getPreprocessingParams().per_feature;
        Map<String, FeaturePreprocessingParams> oldFeatures = original.getPreprocessingParams().per_feature;

        // Only features present in the body are visited. Stored features the body no longer
        // contains are not looked at here.
        for (Map.Entry<String, FeaturePreprocessingParams> e : newFeatures.entrySet()) {
            FeaturePreprocessingParams newFeature = e.getValue();
            if (oldFeatures.containsKey(e.getKey())) {
                FeaturePreprocessingParams oldFeature = oldFeatures.get(e.getKey());
                if (featureIsDifferent(newFeature, oldFeature)) {
                    logger.info("Flagging feature " + e.getKey() + " as userModified because it changed");
                    newFeature.state = new FeaturePreprocessingParams.FeatureState();
                    newFeature.state.userModified = true;
                    // The recorded meaning survives a user edit. It is null when the stored
                    // feature had no state.
                    newFeature.state.recordedMeaning = oldFeature.state != null ? oldFeature.state.recordedMeaning : null;
                } else {
                    // autoReason is copied back only for unchanged features. A changed feature
                    // keeps whatever autoReason the body carried.
                    newFeature.autoReason = oldFeature.autoReason;
                    newFeature.state = oldFeature.state;
                }
            } else {
                logger.info("Flagging feature " + e.getKey() + " as userModified because it doesn't exist yet");
                newFeature.state = new FeaturePreprocessingParams.FeatureState();
                newFeature.state.userModified = true;
            }

        }
    }

    /**
     * Compares two feature settings by JSON form, ignoring state and autoReason. Both are
     * deep-copied first because those fields are nulled before comparing; without the copies, the
     * caller's incoming and stored features would lose them. Example: two features that differ
     * only in autoReason compare as not different.
     */
    private boolean featureIsDifferent(FeaturePreprocessingParams a, FeaturePreprocessingParams b) {
        a = JSON.deepCopy(a);
        b = JSON.deepCopy(b);
        a.state = null;
        b.state = null;
        a.autoReason = null;
        b.autoReason = null;
        return !JSON.jsonEquals(a, b);
    }

    /**
     * Returns the task's status from the prediction or clustering service. It carries
     * AuditNotNeeded, so no audit event is recorded. Any task type other than PREDICTION takes the
     * clustering branch.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/status", method = RequestMethod.GET)
    public void getMLTaskStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                                @PathVariable String analysisId, @PathVariable String mlTaskId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask = null;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }
        // The status is fetched after the transaction has closed. The task was loaded only to pick
        // the service and to fail for an unknown task.
        if (mlTask.taskType == MLTask.MLTaskType.PREDICTION) {
            writeJSON(resp, predictionService.getMLTaskStatus_NT(loc));
        } else {
            writeJSON(resp, clusteringService.getMLTaskStatus_NT(loc));
        }
    }

    /**
     * Reports whether a task is ready to train, without starting anything, and records no audit
     * event. It also reads the analysis core params, which the prediction check needs together
     * with the caller and the cast task; the clustering check takes only the location and caller.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/train-check", method = RequestMethod.GET)
    public void checkTrain(HttpServletRequest req, HttpServletResponse resp,
                           @PathVariable String projectKey,
                           @PathVariable String analysisId,
                           @PathVariable String mlTaskId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask = null;
        AuthCtx authCtx;
        AnalysisCoreParams coreParams;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
            coreParams = analysisCRUDService.getCoreMandatory(loc.analysisProjectKey, loc.analysisId);
        }
        // VERTICA tasks are refused here just as in train, so the pre-train check and the train
        // call give the same answer for them.
        if (mlTask.backendType == MLTask.BackendType.VERTICA) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot train ML task: Vertica ML backend is no longer supported");
        }

        if (mlTask.taskType == MLTask.MLTaskType.PREDICTION) {
            writeJSON(resp, predictionService.getPreTrainStatus_NT(loc, authCtx, coreParams, (PredictionMLTask) mlTask));
        } else {
            writeJSON(resp, clusteringService.getPreTrainStatus_NT(loc, authCtx));
        }
    }

    /**
     * Optional body of train. A missing body gives a fresh instance, so session name and
     * description are null and runQueue is false.
     */
    static class TrainParams {
        String sessionName;
        String sessionDescription;
        boolean runQueue;
    }

    /**
     * Reply of train and trainQueue: the task ids plus the id of the session started. sessionId
     * stays null when the task type is neither PREDICTION nor CLUSTERING.
     */
    static class SessionRet extends LabRef {
        String sessionId;
    }

    /**
     * Starts a training session and replies with its id. Refusals are checked in this order:
     * VERTICA backend, a guess in progress, a training already running. All three run after the
     * read transaction has closed. The session name, description and runQueue flag come from the
     * optional body.
     */
    @AuditedCall({"msgType", "analysis-task-train", "projectKey", "${projectKey}", "analysisId", "${analysisId}",
            "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/train", method = RequestMethod.POST)
    public void train(HttpServletRequest req, HttpServletResponse resp,
                      @PathVariable String projectKey,
                      @PathVariable String analysisId,
                      @PathVariable String mlTaskId) throws Exception {
        // getRequestBodyAsOrNull lets a caller post no body at all instead of an empty object.
        TrainParams trainParams = getRequestBodyAsOrNull(req, TrainParams.class);
        if (trainParams == null) {
            trainParams = new TrainParams();
        }

        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        final AuthCtx authCtx;
        final AnalysisCoreParams acp;
        final MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        // The reply object is filled before the refusals. Nothing is written to the response until
        // the session has started.
        SessionRet ret = new SessionRet();
        ret.analysisId = analysisId;
        ret.mlTaskId = mlTaskId;

        if (mlTask.backendType == MLTask.BackendType.VERTICA) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot train ML task: Vertica ML backend is no longer supported");
        }

        // Training is refused while settings are being guessed for the same task location, which
        // matches the refusal in guessMLTaskSettings.
        if (mlBaseService.isGuessing(loc)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE,
                    "ML Task is in guessing state, cannot start training. Wait for guessing to finish");
        }


        if (mlBaseService.isTraining(loc)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE,
                    "ML Task still training, cannot start new training. Wait for training to finish");
        }


        if (mlTask.taskType == MLTask.MLTaskType.PREDICTION) {
            ret.sessionId = predictionService.trainStart_NT(authCtx, acp, loc, (PredictionMLTask) mlTask, trainParams.sessionName, trainParams.sessionDescription, trainParams.runQueue);
        } else if (mlTask.taskType == MLTask.MLTaskType.CLUSTERING) {
            ret.sessionId = clusteringService.trainStart_NT(authCtx, acp, loc, (ClusteringMLTask) mlTask, trainParams.sessionName, trainParams.sessionDescription, trainParams.runQueue);
        }

        writeJSON(resp, ret);
    }

    /**
     * Body of getModelsSnippets. An empty or absent modelsIds list keeps the initialised empty
     * list, which means all models of the task.
     */
    static class ModelsSnippetsRequest {
        public List<String> modelsIds = new ArrayList<>();
    }

    /**
     * Returns summary snippets for chosen models of a task, read from the body of a GET request.
     * Each given id is parsed and checked against the path project before use, so one bad id fails
     * the whole request. With no ids, the list always comes from
     * predictionService.listTaskModelIds, whatever the task type. Task types other than PREDICTION
     * and CLUSTERING write nothing.
     */
    @AuditedCall({"msgType", "analysis-task-get-details", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models-snippets", method = RequestMethod.GET)
    public void getModelsSnippets(HttpServletRequest req, HttpServletResponse resp,
                                  @PathVariable String projectKey,
                                  @PathVariable String analysisId,
                                  @PathVariable String mlTaskId) throws Exception {
        ModelsSnippetsRequest request = getRequestBodyAs(req, ModelsSnippetsRequest.class);
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }
        List<FullModelId> fullModelIdList;
        if (request.modelsIds.size() > 0) {
            fullModelIdList = new ArrayList<>();
            for (String modelId: request.modelsIds) {
                // checkIdsValidity gets the path's projectKey, tying each model id to this project
                // before any service reads it.
                FullModelId fmi = FullModelId.parse(modelId);
                fmi.checkIdsValidity(projectKey);
                fullModelIdList.add(fmi);
            }
        } else {
            fullModelIdList = predictionService.listTaskModelIds(loc);
        }

        if (mlTask.taskType == MLTask.MLTaskType.PREDICTION) {
            writeJSON(resp, predictionService.getSnippets_NT((PredictionMLTask) mlTask, fullModelIdList));
        } else if (mlTask.taskType == MLTask.MLTaskType.CLUSTERING) {
            writeJSON(resp, clusteringService.getSnippets_NT(fullModelIdList));
        }
    }

    /**
     * Starts the task's training queue and replies with the session id from the matching service,
     * in the same shape as train. Only the privilege check and the reads of core params and task
     * come first, and other task types leave sessionId null.
     */
    @AuditedCall({"msgType", "analysis-task-train-queue", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/actions/train-queue", method = RequestMethod.POST)
    public void trainQueue(HttpServletRequest req, HttpServletResponse resp,
                           @PathVariable String projectKey,
                           @PathVariable String analysisId,
                           @PathVariable String mlTaskId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        AnalysisCoreParams acp;
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        SessionRet ret = new SessionRet();
        ret.analysisId = analysisId;
        ret.mlTaskId = mlTaskId;

        if (mlTask.taskType == MLTask.MLTaskType.PREDICTION) {
            ret.sessionId = predictionService.trainQueue(acp, loc);
        } else if (mlTask.taskType == MLTask.MLTaskType.CLUSTERING) {
            ret.sessionId = clusteringService.trainQueue(acp, loc);
        }

        writeJSON(resp, ret);
    }

    /**
     * Reply of getQueues: one item per task location of this project whose queue is not empty.
     */
    static class MLTaskQueueList {
        List<MLTaskQueueListItem> queues;
    }

    /**
     * One queue entry: task location, queue status as reported by mlBaseService, and queue length
     * read when the reply was built.
     */
    static class MLTaskQueueListItem {
        MLTaskLoc mlTaskLoc;
        MLBaseService.MLTaskQueueStatus status;
        int length;
    }

    /**
     * Lists this project's non-empty training queues. The map from mlBaseService.getQueues covers
     * every project, so entries are filtered by the location's project key. Each kept entry's
     * length is read separately with getQueueLength, and a length of zero drops it. Example: with
     * queues for projects A and B, a call for A returns only A's entries whose length is above
     * zero.
     */
    @AuditedCall({"msgType", "ml-get-queues", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/labs/mltask-queues", method = RequestMethod.GET)
    public void getQueues(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        MLTaskQueueList queueList = new MLTaskQueueList();
        queueList.queues = new ArrayList<>();

        Map<MLTaskLoc, MLBaseService.MLTaskQueueStatus> queues = mlBaseService.getQueues();

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        for (Map.Entry<MLTaskLoc, MLBaseService.MLTaskQueueStatus> queue : queues.entrySet()) {
            MLTaskLoc loc = queue.getKey();
            // Compared exactly with the path's projectKey, so entries of other projects never
            // reach the reply.
            if (loc.analysisProjectKey.equals(projectKey)) {
                int queueLength = mlBaseService.getQueueLength(loc);
                if (queueLength > 0) {
                    MLTaskQueueListItem listItem = new MLTaskQueueListItem();
                    listItem.mlTaskLoc = loc;
                    listItem.status = queue.getValue();
                    listItem.length = queueLength;
                    queueList.queues.add(listItem);
                }
            }
        }

        writeJSON(resp, queueList);
    }

    /**
     * Returns the stored details of one model, built by the prediction or clustering results
     * reader from the model id. The id is parsed and checked against the project after the task
     * lookup. Other task types write nothing, so the reply has no body.
     */
    @AuditedCall({"msgType", "analysis-task-get-details", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/details", method = RequestMethod.GET)
    public void getModelDetails(HttpServletRequest req, HttpServletResponse resp,
    		@PathVariable String projectKey,
    		@PathVariable String analysisId,
    		@PathVariable String mlTaskId,
    		@PathVariable String modelFullId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        switch (mlTask.taskType) {
        case PREDICTION:
            writeJSON(resp, PredictionResultsReader.makeModelDetails(fmi));
            break;
        case CLUSTERING:
        	writeJSON(resp, ClusteringResultsReader.makeDetails(fmi));
        	break;
		default:
			break;
        }
    }

    /**
     * Returns per time series metrics for a time series forecasting model. The prediction type is
     * read from the model id, not the task, and any other type raises a plain
     * IllegalArgumentException. A partitioned base model replies with a map under 'perPartition';
     * any other model replies with its perTimeseriesMetrics under 'perTimeseries'.
     */
    @AuditedCall({"msgType", "analysis-task-get-per-timeseries-metrics", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "modelFullId", "${modelFullId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/per-timeseries-metrics", method = RequestMethod.GET)
    public void getPerTimeseriesMetrics(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String modelFullId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            // The loaded task is not kept. The lookup only ties the request to an existing ML task
            // before model files are read.
            analysisCRUDService.getMLTask(loc);
        }
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        if (fmi.getPredictionType() != PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
            throw new IllegalArgumentException("Can only fetch per time series metrics for time series forecasting models");
        }
        // The reply key tells the two shapes apart: 'perPartition' is keyed by partition, while
        // 'perTimeseries' comes from the single model's forecasting performance.
        if (fmi.isPartitionedBaseModel()) {
            Map<String, PerTimeSeriesMetrics> modelPerf = fmi.getPartitionedTimeseriesForecastingPerfs();
            writeJSON(resp, Map.of("perPartition", modelPerf));
        } else {
            TimeseriesForecastingModelPerf modelPerf = fmi.getTimeseriesForecastingPerf(true);
            writeJSON(resp, Map.of("perTimeseries", modelPerf.perTimeseriesMetrics));
        }
    }

    /**
     * Same checks and reply shapes as getPerTimeseriesMetrics, but for evaluation forecasts. It
     * shares that route's audit message type.
     */
    @AuditedCall({"msgType", "analysis-task-get-per-timeseries-metrics", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "modelFullId", "${modelFullId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/per-timeseries-evaluation-forecasts", method = RequestMethod.GET)
    public void getPerTimeseriesEvaluationForecasts(HttpServletRequest req, HttpServletResponse resp,
                                       @PathVariable String projectKey,
                                       @PathVariable String analysisId,
                                       @PathVariable String mlTaskId,
                                       @PathVariable String modelFullId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
            analysisCRUDService.getMLTask(loc);
        }
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        if (fmi.getPredictionType() != PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
            throw new IllegalArgumentException("Can only fetch per time series evaluation forecasts for time series forecasting models");
        }
        if (fmi.isPartitionedBaseModel()) {
            Map<String, TimeseriesEvaluationForecasts> modelEvaluationForecasts = fmi.getPartitionedTimeseriesEvaluationForecasts();
            writeJSON(resp, Map.of("perPartition", modelEvaluationForecasts));
        } else {
            TimeseriesEvaluationForecasts modelEvaluationForecasts = fmi.getTimeseriesEvaluationForecasts();
            writeJSON(resp, Map.of("perTimeseries", modelEvaluationForecasts.perTimeseries));
        }
    }

    /**
     * Body of the subpopulation and partial dependency POST routes: the features to compute on,
     * and free-form parameters handed to the service unchanged. It is parsed only in the
     * PREDICTION branch.
     */
    static class PosttrainComputationWithFeaturesReq {
        List<String> features;
        JsonObject computationParams;
    }

    /**
     * Starts the global explanation computation for a prediction model and writes the service's
     * reply. Clustering and LLM task types are refused with INVALID_PARAMETER, and any other type
     * writes nothing. WRITE_CONF is required because a computation is started.
     */
    @AuditedCall({"msgType", "analysis-task-compute-shapley-feature-importance", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/shapley-feature-importance", method = RequestMethod.POST)
    public void computeShapleyFeatureImportance(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String fullModelId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        DSSAuthCtx authCtx;
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            // getTicketOrKey's result is cast to DSSAuthCtx, the type the computation service
            // takes.
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);
        switch (mlTask.taskType) {
        case PREDICTION:
            writeJSON(resp, predictionService.globalExplanationsComputationStart(authCtx, fmi));
            break;
        case CLUSTERING:
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot compute Shapley feature importance for clustering models");
        case LLM_CLASSIFICATION:
        case LLM_GENERIC_PROMPTABLE_COMPLETION:
        case LLM_GENERIC_RAW:
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot compute Shapley feature importance for LLM models");
        default:
            break;

        }
    }

    /**
     * Starts subpopulation analyses of a prediction model on the features given in the body. The
     * body is read only inside the PREDICTION branch, so other task types are refused without
     * parsing it.
     */
    @AuditedCall({"msgType", "analysis-task-compute-subpop", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/subpopulation-analyses", method = RequestMethod.POST)
    public void computeSubpopulationAnalyses(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String fullModelId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        DSSAuthCtx authCtx;
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);
        switch (mlTask.taskType) {
        case PREDICTION:
            PosttrainComputationWithFeaturesReq computationReq = getRequestBodyAs(req, PosttrainComputationWithFeaturesReq.class);
            writeJSON(resp, predictionService.subpopulationComputationStart(authCtx, fmi, computationReq.features, computationReq.computationParams, true));
            break;
        case CLUSTERING:
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot run subpopulation analysis computation for clustering models");
        case LLM_CLASSIFICATION:
        case LLM_GENERIC_PROMPTABLE_COMPLETION:
        case LLM_GENERIC_RAW:
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot run subpopulation analysis computation for LLM models");
        default:
            break;

        }
    }

    /**
     * Returns stored subpopulation results for a prediction model. It needs only READ_CONF and
     * refuses clustering and LLM types as the POST route does.
     */
    @AuditedCall({"msgType", "analysis-task-get-subpop", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/subpopulation-analyses", method = RequestMethod.GET)
    public void getSubpopulationAnalyses(HttpServletRequest req,
                                               HttpServletResponse resp,
                                               @PathVariable String projectKey,
                                               @PathVariable String analysisId,
                                               @PathVariable String mlTaskId,
                                               @PathVariable String fullModelId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);
        switch (mlTask.taskType) {
        case PREDICTION:
            writeJSON(resp, PredictionResultsReader.makeSubpopulationResults(fmi));
            break;
        case CLUSTERING:
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot get subpopulation analysis results for clustering models");
        case LLM_CLASSIFICATION:
        case LLM_GENERIC_PROMPTABLE_COMPLETION:
        case LLM_GENERIC_RAW:
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot get subpopulation analysis results for LLM models");
        default:
            break;

        }
    }

    /**
     * Starts the partial dependency computation for a prediction model, using the features and
     * parameters from the body. It refuses the same task types as the subpopulation route.
     */
    @AuditedCall({"msgType", "analysis-task-compute-pdp", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/partial-dependencies", method = RequestMethod.POST)
    public void computePartialDependencies(HttpServletRequest req,
                                  HttpServletResponse resp,
                                  @PathVariable String projectKey,
                                  @PathVariable String analysisId,
                                  @PathVariable String mlTaskId,
                                  @PathVariable String fullModelId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        DSSAuthCtx authCtx;
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);
        switch (mlTask.taskType) {
        case PREDICTION:
            PosttrainComputationWithFeaturesReq computationReq = getRequestBodyAs(req, PosttrainComputationWithFeaturesReq.class);
            writeJSON(resp, predictionService.pdpComputationStart(authCtx, fmi, computationReq.features, computationReq.computationParams));
            break;
        case CLUSTERING:
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot run partial dependency computation for clutering models");
        case LLM_CLASSIFICATION:
        case LLM_GENERIC_PROMPTABLE_COMPLETION:
        case LLM_GENERIC_RAW:
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot run partial dependency computation for LLM models");
        default:
            break;

        }
    }

    /**
     * Returns stored partial dependency results. The reader is given the model's folder rather
     * than the model id.
     */
    @AuditedCall({"msgType", "analysis-task-get-pdp", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/partial-dependencies", method = RequestMethod.GET)
    public void getPartialDependencies(HttpServletRequest req,
                                    HttpServletResponse resp,
                                    @PathVariable String projectKey,
                                    @PathVariable String analysisId,
                                    @PathVariable String mlTaskId,
                                    @PathVariable String fullModelId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);
        switch (mlTask.taskType) {
        case PREDICTION:
            writeJSON(resp, PredictionResultsReader.makePartialDependenceResults(fmi.getModelFolder()));
            break;
        case CLUSTERING:
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot get partial dependencies results for clustering models");
        case LLM_CLASSIFICATION:
        case LLM_GENERIC_PROMPTABLE_COMPLETION:
        case LLM_GENERIC_RAW:
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot get partial dependencies results for LLM models");
        default:
            break;

        }
    }

    /**
     * Starts a permutation importance computation for a time series forecasting model and returns
     * the service's FutureResponse as the response body. computationParams comes from a request
     * parameter, not from the body. The task is loaded only to check it exists, and the
     * forecasting check uses the model id's prediction type.
     */
    @AuditedCall({"msgType", "analysis-task-compute-timeseries-permutation-importance", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/timeseries-permutation-importance", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<TimeseriesPredictionPermutationImportance> computeTimeseriesPermutationImportance(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String fullModelId,
            @RequestParam JsonObject computationParams) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);

        if (!fmi.getPredictionType().equals(PredictionMLTask.PredictionType.TIMESERIES_FORECAST)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Model is not a timeseries forecasting model. Cannot run permutation importance computation.");
        }
        return predictionService.permutationImportanceComputationStart(authCtx, fmi, computationParams);
    }

    /**
     * Returns stored permutation importance for a forecasting model. It needs only READ_CONF,
     * while the POST route needs WRITE_CONF.
     */
    @AuditedCall({"msgType", "analysis-task-get-timeseries-permutation-importance", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/timeseries-permutation-importance", method = RequestMethod.GET)
    @ResponseBody
    public TimeseriesPredictionPermutationImportance getTimeseriesPermutationImportance(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String fullModelId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);

        if (!fmi.getPredictionType().equals(PredictionMLTask.PredictionType.TIMESERIES_FORECAST)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Model is not a timeseries forecasting model. Cannot fetch permutation importance.");
        }

        Optional<TimeseriesPredictionPermutationImportance> permutationImportance = fmi.getPermutationImportance();
        // A missing result is answered directly with status 404 and a plain text message. null is
        // returned so nothing else is serialised on top.
        if (permutationImportance.isEmpty()) {
            resp.setStatus(404);
            resp.getWriter().write("Permutation importance not found");
            return null;
        }

        return permutationImportance.get();
    }

    /**
     * Starts per time series residual computation for a forecasting model and returns the future.
     * It requires WRITE_CONF, while its GET counterpart needs only READ_CONF.
     */
    @AuditedCall({"msgType", "analysis-task-compute-timeseries-residuals", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/timeseries-residuals", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<Map<String, TimeseriesResiduals>> computeTimeseriesResiduals(HttpServletRequest req,
                                                                             HttpServletResponse resp,
                                                                             @PathVariable String projectKey,
                                                                             @PathVariable String analysisId,
                                                                             @PathVariable String mlTaskId,
                                                                             @PathVariable String fullModelId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);

        if (!fmi.getPredictionType().equals(PredictionMLTask.PredictionType.TIMESERIES_FORECAST)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Model is not a timeseries forecasting model. Cannot run residuals computation.");
        }
        return predictionService.computePerTimeseriesResiduals(authCtx, fmi);
    }

    /**
     * Returns stored residuals keyed by series. A missing result gives a 404 written directly, as
     * in getTimeseriesPermutationImportance.
     */
    @AuditedCall({"msgType", "analysis-task-get-timeseries-residuals", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "fullModelId", "${fullModelId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{fullModelId}/timeseries-residuals", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, TimeseriesResiduals> getTimeseriesResiduals(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String analysisId,
            @PathVariable String mlTaskId,
            @PathVariable String fullModelId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            analysisCRUDService.getMLTask(loc);
        }

        FullModelId fmi = FullModelId.parse(fullModelId);
        fmi.checkIdsValidity(projectKey);

        if (!fmi.getPredictionType().equals(PredictionMLTask.PredictionType.TIMESERIES_FORECAST)) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Model is not a timeseries forecasting model. Cannot fetch residuals.");
        }

        // parseTimeseriesResiduals receives a new empty list, and an empty Optional means nothing
        // is stored for this model.
        Optional<Map<String, TimeseriesResiduals>> residuals = fmi.parseTimeseriesResiduals(Lists.newArrayList());
        if (residuals.isEmpty()) {
            resp.setStatus(404);
            resp.getWriter().write("Residuals not found");
            return null;
        }

        return residuals.get();
    }

    /**
     * Deletes one trained model of the task and replies with no body. The id is parsed and checked
     * against the project, but mlBaseService.deleteModels receives the raw path string in a
     * one-element list.
     */
    @AuditedCall({"msgType", "analysis-task-delete-model", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}", method = RequestMethod.DELETE)
    public void deleteModel(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String analysisId,
                            @PathVariable String mlTaskId, @PathVariable String modelFullId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            analysisCRUDService.getMLTask(loc);
        }
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        mlBaseService.deleteModels(Lists.newArrayList(modelFullId));
    }

    /**
     * Deletes an ML task and replies with the commit message as plain text. Privileges are checked
     * in a read transaction first. Deletion then runs in a write transaction opened from the
     * request with beginWriteForAPI, and one message serves as both commit message and reply, e.g.
     * 'Deleted ML task t1 in analysis a1 in P1'.
     */
    @AuditedCall({"msgType", "analysis-task-delete", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String analysisId,
                       @PathVariable String mlTaskId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            analysisCRUDService.getMLTask(loc);
        }
        String commitMessage = "Deleted ML task " + mlTaskId + " in analysis " + analysisId + " in " + projectKey;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            analysisCRUDService.deleteMLTask(projectKey, analysisId, mlTaskId);
            t.commit(commitMessage);
        }
        writeMessage(resp, commitMessage);
    }

    /**
     * Stores the user metadata of one model. The name is required, and when clusterMetas is
     * present every cluster entry needs a name too. These body checks run before the privilege
     * check, so malformed input fails first.
     */
    @AuditedCall({"msgType", "analysis-task-save-meta", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/user-meta", method = RequestMethod.PUT)
    public void saveModelUserMeta(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                                  @PathVariable String analysisId, @PathVariable String mlTaskId, @PathVariable String modelFullId) throws Exception {
        ModelUserMeta meta = getRequestBodyAs(req, ModelUserMeta.class);
        checkNotBlank(meta.name, "Missing name");
        if (meta.clusterMetas != null) {
            for (ModelUserMeta.ClusterMeta clusterMeta : meta.clusterMetas.values()) {
                checkNotBlank(clusterMeta.name, "Missing cluster name");
            }
        }
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            analysisCRUDService.getMLTask(loc);
        }
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        mlBaseService.saveModelUserMeta(fmi, meta);
    }

    /**
     * Body of deployToFlow: the prediction training recipe creation options, plus the saved model
     * name and the train, optional test and optional managed folder references, each resolved
     * against projectKey. The clustering path uses only modelName and trainDatasetRef.
     */
    static class DeployOptions extends PredictionRecipesService.TrainingRecipeCreationOptions {
        public String modelName;
        public String trainDatasetRef;
        public String testDatasetRef;
        public String managedFolderRef;
    }

    /**
     * Reply of deployToFlow: the id of the created saved model and the name of the training recipe
     * that builds it.
     */
    static class DeployRet {
        String savedModelId;
        String trainRecipeName;
    }

    /**
     * Creates a training recipe and saved model in the flow from a lab model, and replies with
     * their names. The train reference is always resolved, while blank test or folder references
     * become null. The audit event is emitted inline after the service call. Other task types
     * write nothing and emit no event.
     */
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/actions/deployToFlow", method = RequestMethod.POST)
    public void deployToFlow(HttpServletRequest req, HttpServletResponse resp,
                             @PathVariable String projectKey,
                             @PathVariable String analysisId,
                             @PathVariable String mlTaskId,
                             @PathVariable String modelFullId) throws Exception {
        DeployOptions options = getRequestBodyAs(req, DeployOptions.class);
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        final AuthCtx authCtx;
        final MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        if (mlTask.backendType == MLTask.BackendType.VERTICA) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot deploy model: Vertica ML backend is no longer supported");
        }

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        // Smart resolution lets a reference name a dataset of this project or, in qualified form,
        // of another one, relative to projectKey.
        DatasetLocUtils.DatasetLoc trainLoc = DatasetLocUtils.resolveSmart(projectKey, options.trainDatasetRef);
        DatasetLocUtils.DatasetLoc testLoc = null;
        if (!StringUtils.isBlank(options.testDatasetRef)) {
            testLoc = DatasetLocUtils.resolveSmart(projectKey, options.testDatasetRef);
        }
        AnyLoc managedFolderLoc = null;
        if (!StringUtils.isBlank(options.managedFolderRef)) {
            managedFolderLoc = AnyLoc.resolveSmart(projectKey, options.managedFolderRef);
        }

        switch (mlTask.taskType) {
        case PREDICTION:
            // The service returns a pair whose first element is the recipe name and second the
            // saved model id, as the reply mapping below shows.
            Pair<String, String> p = predictionRecipesService.createTrainingRecipePrep_NT(authCtx, fmi, trainLoc, testLoc, options, options.modelName, managedFolderLoc);

            DeployRet ret = new DeployRet();
            ret.savedModelId = p.second;
            ret.trainRecipeName = p.first;

            AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic("analysis-prediction-task-deploy").with("projectKey", projectKey)
                    .with("analysisModelId", modelFullId)
                    .with("savedModelId", ret.savedModelId)
                    .with("trainDatasetRef", options.trainDatasetRef);
            // Optional references are added to the audit event only when the body sent them.
            if (options.testDatasetRef != null) {
                auditObj = auditObj.with("testDatasetRef", options.testDatasetRef);
            }
            if (options.managedFolderRef != null) {
                auditObj = auditObj.with("managedFolderRef", options.managedFolderRef);
            }
            auditObj.emit();
            writeJSON(resp, ret);
            break;

        case CLUSTERING:
            // The clustering service takes neither test dataset, managed folder nor recipe
            // options, so those body fields have no effect here.
            p = clusteringRecipesService.createTrainingRecipePrep_NT(authCtx, fmi, trainLoc, options.modelName);

            ret = new DeployRet();
            ret.savedModelId = p.second;
            ret.trainRecipeName = p.first;

            auditTrailService.generic("analysis-clustering-task-deploy").with("projectKey", projectKey)
                    .with("analysisModelId", modelFullId)
                    .with("savedModelId", ret.savedModelId)
                    .with("trainDatasetRef", options.trainDatasetRef)
                    .emit();
            writeJSON(resp, ret);
            break;
        default:
            break;
        }
    }

    /**
     * Body of redeployToFlow: the training recipe to update, found by recipeName or by
     * savedModelId, and whether to activate the new version. Optimisation flags come from the
     * inherited options.
     */
    static class RedeployOptions extends PredictionRecipesService.TrainingRecipeCreationOptions {
        public String recipeName;
        public String savedModelId;
        public boolean activate;
    }

    /**
     * Reply of redeployToFlow: whether the recipe update affects downstream items, as reported by
     * the service.
     */
    static class RedeployRet {
        boolean impactsDownstream;
    }

    /**
     * Points an existing training recipe at a new lab model. The recipe is found by name or, when
     * no name is given, by scanning project recipes for a prediction or clustering training recipe
     * whose main output is the given saved model. The saved model id used afterwards is always
     * read from that recipe's main output. Partitioned base models must redo both optimisations.
     */
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/actions/redeployToFlow", method = RequestMethod.POST)
    public void redeployToFlow(HttpServletRequest req, HttpServletResponse resp,
                               @PathVariable String projectKey,
                               @PathVariable String analysisId,
                               @PathVariable String mlTaskId,
                               @PathVariable String modelFullId) throws Exception {
        RedeployOptions options = getRequestBodyAs(req, RedeployOptions.class);
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);

        // Recipe types that count as training recipes when searching by saved model id.
        Set<String> trainingRecipeTypes = Sets.newHashSet(PredictionRecipesMeta.TRAINING_META.getType(),
                ClusteringRecipesMeta.TRAINING_META.getType());

        final AuthCtx authCtx;
        final MLTask mlTask;
        final SerializedRecipe recipe;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);

            // recipeName takes priority. savedModelId is only used to find a recipe when no name
            // is given.
            if (StringUtils.isBlank(options.recipeName)) {
                if (StringUtils.isBlank(options.savedModelId)) {
                    throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                            "Neither saved model id nor training recipe name are specified");
                } else {
                    // Linear scan over project recipes. The first matching recipe wins if several
                    // output the same saved model.
                    for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
                        if (trainingRecipeTypes.contains(sr.getType()) && options.savedModelId.equals(sr.getSingleOutput("main").ref)) {
                            options.recipeName = sr.name;
                            break;
                        }
                    }
                    // Still blank after the scan means no training recipe of this project outputs
                    // that saved model.
                    if (StringUtils.isBlank(options.recipeName)) {
                        throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                                "Saved model is not built by a recipe of this project");
                    }
                }
            }

            // getMandatory fails when the given or found recipe name does not exist in the
            // project.
            recipe = recipesDAO.getMandatory(projectKey, options.recipeName);
        }

        if (mlTask.backendType == MLTask.BackendType.VERTICA) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot redeploy model: Vertica ML backend is no longer supported");
        }

        // Example: if the body names recipe R with saved model S2 while R's main output is S1, S1
        // is used and audited.
        options.savedModelId = recipe.getSingleOutput("main").ref; // trust the recipe not the user...

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);

        // A partitioned base model requires both redoOptimization and redoThresholdOptimization to
        // be true, and each missing flag gets its own error.
        if (fmi.isPartitionedBaseModel() && !options.redoOptimization) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot redeploy model: redoOptimization must be true when deploying a partitioned model");
        }

        if (fmi.isPartitionedBaseModel() && !options.redoThresholdOptimization) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                    "Cannot redeploy model: redoThresholdOptimization must be true when deploying a partitioned model");
        }

        // Only PREDICTION and CLUSTERING are handled; any other type writes no reply and emits no
        // event. The clustering update receives no options object.
        switch (mlTask.taskType) {
            case PREDICTION:
                RedeployRet ret = new RedeployRet();
                ret.impactsDownstream = predictionRecipesService.updateTrainingRecipePrep_NT(authCtx, fmi, recipe, options.activate, options);
                auditTrailService.generic("analysis-prediction-task-redeploy").with("projectKey", projectKey)
                        .with("analysisModelId", modelFullId)
                        .with("savedModelId", options.savedModelId)
                        .emit();

                writeJSON(resp, ret);
                break;

            case CLUSTERING:
                ret = new RedeployRet();
                ret.impactsDownstream = clusteringRecipesService.updateTrainingRecipePrep_NT(authCtx, fmi, recipe, options.activate);
                auditTrailService.generic("analysis-clustering-task-redeploy").with("projectKey", projectKey)
                        .with("analysisModelId", modelFullId)
                        .with("savedModelId", options.savedModelId)
                        .emit();

                writeJSON(resp, ret);
                break;
        }
    }

    /**
     * Clears the internally tracked per-feature "state" and "autoReason" of an ML task's preprocessing params, so
     * that they are not exposed through the API. They are restored from the stored task when settings are saved
     * (see mergeFeatureStateFromMLTask).
     */
    private void cleanupFeatureStateFromMLTask(MLTask task) {
        PreprocessingParams preProcParams = task.getPreprocessingParams();
        // Null preprocessing params or a null per_feature map leave the task untouched.
        if (preProcParams != null && preProcParams.per_feature != null) {
            for (FeaturePreprocessingParams feature : preProcParams.per_feature.values()) {
                feature.state = null;
                feature.autoReason = null;
            }
        }
    }

    /**
     * Body of createEnsemble: the ensemble method and the full ids of the models to combine. The
     * list must not be empty.
     */
    static class EnsembleRequest {
        public EnsembleParams.EnsembleMethod method;
        public List<String> modelsIds = new ArrayList<>();
    }

    /**
     * Builds an ensemble from several models of a prediction task and replies with the new model's
     * id inside an Id object. Every id is parsed and checked against the project before the task
     * type is looked at. Clustering tasks are refused after that, and other types write nothing.
     */
    @AuditedCall({"msgType", "analysis-task-create-ensemble", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/ensemble", method = RequestMethod.POST)
    public void createEnsemble(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                                                   @PathVariable String analysisId, @PathVariable String mlTaskId) throws Exception {
        EnsembleRequest request = getRequestBodyAs(req, EnsembleRequest.class);
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        final AuthCtx authCtx;
        final AnalysisCoreParams acp;
        final MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            acp = analysisCRUDService.getCoreMandatory(projectKey, analysisId);
            mlTask = analysisCRUDService.getMLTask(loc);
        }

        if (request.modelsIds.isEmpty()) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, "The list of models to ensemble must not be empty");
        }

        List<FullModelId> list = new ArrayList<>();
        for (String modelId: request.modelsIds) {
            FullModelId fmi = FullModelId.parse(modelId);
            fmi.checkIdsValidity(projectKey);
            list.add(fmi);
        }

        if (mlTask.taskType == MLTask.MLTaskType.PREDICTION) {
            // The service result is turned into a string with toString and wrapped as the Id
            // reply.
            writeJSON(resp, new Id(predictionService.createEnsemble(authCtx, loc, acp, list, request.method).toString()));
        } else if (mlTask.taskType == MLTask.MLTaskType.CLUSTERING) {
            throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_STATE, "Cannot ensemble cluster models");
        }
    }

    /**
     * Returns the tree structure of a prediction model. A single tree.json is wrapped into a
     * TreeEnsembleSummary holding one tree, keeping feature names and classes; otherwise
     * trees.json is streamed as stored. If neither file exists, control falls out of the
     * PREDICTION case into the next labels and the request fails with 'Not implemented for this
     * type of model'.
     */
    @AuditedCall({"msgType", "analysis-task-get-details", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/trees", method = RequestMethod.GET)
    public void getModelTrees(HttpServletRequest req, HttpServletResponse resp,
                                    @PathVariable String projectKey,
                                    @PathVariable String analysisId,
                                    @PathVariable String mlTaskId,
                                    @PathVariable String modelFullId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        switch (mlTask.taskType) {
            case PREDICTION:
                if (fmi.getModelFile("tree.json").exists()) {
                    DecisionTreeSummary tree = fmi.parseModelFile("tree.json", DecisionTreeSummary.class);
                    DecisionTreeSummary.TreeEnsembleSummary trees = new DecisionTreeSummary.TreeEnsembleSummary();
                    trees.featureNames = tree.featureNames;
                    trees.classes = tree.classes;
                    // A one-element list gives both file layouts the same ensemble shape for the
                    // caller.
                    trees.trees = Lists.newArrayList(tree.tree);
                    writeJSON(resp, trees);
                    break;
                } else if (fmi.getModelFile("trees.json").exists()) {
                    // The file is copied byte for byte into the response with a JSON content type.
                    // The break inside try-with-resources still closes the stream.
                    try (FileInputStream fis = new FileInputStream(fmi.getModelFile("trees.json"))) {
                        resp.setStatus(200);
                        resp.setContentType("application/json; charset=UTF-8");
                        IOUtils.copy(fis, resp.getOutputStream());
                        break;
                    }
                }
            case CLUSTERING:
            case LLM_CLASSIFICATION:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_GENERIC_RAW:
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                        "Not implemented for this type of model");
            default:
                break;
        }
    }

    /**
     * Streams coef_path.json of a prediction model unchanged. A missing file falls through to the
     * 'Not implemented' error, as in getModelTrees.
     */
    @AuditedCall({"msgType", "analysis-task-get-details", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/coef-paths", method = RequestMethod.GET)
    public void getModelCoefPaths(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String projectKey,
                              @PathVariable String analysisId,
                              @PathVariable String mlTaskId,
                              @PathVariable String modelFullId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        switch (mlTask.taskType) {
            case PREDICTION:
                if (fmi.getModelFile("coef_path.json").exists()) {
                    try (FileInputStream fis = new FileInputStream(fmi.getModelFile("coef_path.json"))) {
                        resp.setStatus(200);
                        resp.setContentType("application/json; charset=UTF-8");
                        IOUtils.copy(fis, resp.getOutputStream());
                        break;
                    }
                }
            case CLUSTERING:
            case LLM_CLASSIFICATION:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_GENERIC_RAW:
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                        "Not implemented for this type of model");
            default:
                break;
        }
    }

    /**
     * Streams the scatter plot sample of a clustering model as JSON, reading from the model
     * folder's absolute path. Every other task type is refused.
     */
    @AuditedCall({"msgType", "analysis-task-get-details", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/scatter-plots", method = RequestMethod.GET)
    public void getModelScatterPlot(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String projectKey,
                              @PathVariable String analysisId,
                              @PathVariable String mlTaskId,
                              @PathVariable String modelFullId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        MLTask mlTask;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mlTask = analysisCRUDService.getMLTask(loc);
        }
        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        switch (mlTask.taskType) {
            case CLUSTERING:
                resp.setStatus(200);
                resp.setContentType("application/json");
                // The buffered writer wraps the response stream and is closed, and so flushed, by
                // try-with-resources. An IOException is logged and answered with status 404 and a
                // message.
                try (PrintWriter writer = new PrintWriter(new BufferedOutputStream(resp.getOutputStream()))) {
                    ClusteringScatterplotSample.streamAsJson(fmi.getModelFolder().getAbsolutePath(), writer);
                } catch (IOException e) {
                    logger.error("Failed to send scatter plot data", e);
                    resp.setStatus(404);
                    resp.getWriter().write("Failed to send scatter plot data of clustering model");
                }
                break;
            case PREDICTION:
            case LLM_CLASSIFICATION:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_GENERIC_RAW:
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER,
                        "Not implemented for this type of model");
            default:
                break;
        }
    }

    /**
     * Removes splits no longer used by the task's models. It needs WRITE_CONF and, unlike most
     * handlers, does not load the task first.
     */
    @AuditedCall({"msgType", "analysis-task-cleanup", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/actions/removeUnusedSplits", method = RequestMethod.POST)
    public void removeUnusedSplits(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                                   @PathVariable String analysisId, @PathVariable String mlTaskId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        mlBaseService.keepOnlyUsedSplits(loc);
    }

    /**
     * Removes all splits of the task through mlBaseService.deleteAllSplits, with the same
     * privilege check and no task lookup.
     */
    @AuditedCall({"msgType", "analysis-task-cleanup", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}"})
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/actions/removeAllSplits", method = RequestMethod.POST)
    public void removeAllSplits(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                                   @PathVariable String analysisId, @PathVariable String mlTaskId) throws Exception {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        mlBaseService.deleteAllSplits(loc);
    }

    /**
     * Exports a model as PMML scoring code straight into the response. Auditing is inline. An
     * exception from the licence check, id parsing, privilege check or export emits a failure
     * event with the format and is rethrown. Success emits an event carrying the exporter's export
     * id. The privilege check uses the project key carried by the model id.
     */
    @AuditInline
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/scoring-pmml", method = RequestMethod.GET)
    public void getModelPmml(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                             @PathVariable String analysisId, @PathVariable String mlTaskId, @PathVariable String modelFullId) throws Exception {
        try {
            // The export licence is checked before the model id is even parsed, so an unlicensed
            // call fails, and is audited as a failure, first.
            ScoringExporter.checkExportLicenced();
            final FullModelId fmi = FullModelId.parse(modelFullId);
            fmi.checkIdsValidity(projectKey);
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(),
                        Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }

            // ScoringExporter writes the export to the response itself. exportId is read after
            // exportTo, for the success event.
            ScoringExporter exporter = new ScoringExporter(new PMMLScoring(fmi));
            exporter.exportTo(resp);
            auditTrailService.generic("ml-prediction-model-export")
                    .with("projectKey", projectKey)
                    .with("fullModelId", modelFullId)
                    .with("format", "pmml")
                    .with("exportId", exporter.exportId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("ml-prediction-model-export", e)
                    .with("projectKey", projectKey)
                    .with("fullModelId", modelFullId)
                    .with("format", "pmml")
                    .emit();
            throw e;
        }
    }

    /**
     * Same export and audit flow as getModelPmml in jar format. fullClassName defaults to
     * 'model.Model' and includeLibs to false, and both are passed to JarScoring.
     */
    @AuditInline
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/scoring-jar", method = RequestMethod.GET)
    public void getModelJar(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                            @PathVariable String analysisId, @PathVariable String mlTaskId,
                            @PathVariable String modelFullId,
                            @RequestParam(required = false, defaultValue = "model.Model") String fullClassName,
                            @RequestParam(required = false, defaultValue = "false") Boolean includeLibs) throws Exception {
        try {
            ScoringExporter.checkExportLicenced();
            final FullModelId fmi = FullModelId.parse(modelFullId);
            fmi.checkIdsValidity(projectKey);
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(),
                        Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
            ScoringExporter exporter =
                    new ScoringExporter(new JarScoring(includeLibs, fmi, fullClassName));
            exporter.exportTo(resp);
            auditTrailService.generic("ml-prediction-model-export")
                    .with("projectKey", projectKey)
                    .with("fullModelId", modelFullId)
                    .with("format", "jar")
                    .with("exportId", exporter.exportId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("ml-prediction-model-export", e)
                    .with("projectKey", projectKey)
                    .with("fullModelId", modelFullId)
                    .with("format", "jar")
                    .emit();

            throw e;
        }
    }

    /**
     * Same export and audit flow again. mlflowExport picks MLflowScoring, which also receives
     * useOriginalMLflowModel, instead of PythonScoring, and the audit format becomes 'mlflow' or
     * 'python' to match.
     */
    @AuditInline
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/scoring-python", method = RequestMethod.GET)
    public void getModelPython(HttpServletRequest req, HttpServletResponse resp,
                               @PathVariable String projectKey, @PathVariable String analysisId,
                               @PathVariable String mlTaskId, @PathVariable String modelFullId,
                               @RequestParam(required = false, defaultValue = "false") boolean mlflowExport,
                               @RequestParam(required = false, defaultValue = "false") boolean useOriginalMLflowModel) throws Exception {
        try {
            ScoringExporter.checkExportLicenced();
            final FullModelId fmi = FullModelId.parse(modelFullId);
            fmi.checkIdsValidity(projectKey);
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(),
                        Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }

            ScoringExporter exporter = new ScoringExporter(
                    mlflowExport ? new MLflowScoring(fmi, useOriginalMLflowModel) : new PythonScoring(fmi));
            exporter.exportTo(resp);
            auditTrailService.generic("ml-prediction-model-export")
                    .with("projectKey", projectKey)
                    .with("fullModelId", modelFullId)
                    .with("format", mlflowExport ? "mlflow" : "python")
                    .with("exportId", exporter.exportId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("ml-prediction-model-export", e)
                    .with("projectKey", projectKey)
                    .with("fullModelId", modelFullId)
                    .with("format", mlflowExport ? "mlflow" : "python")
                    .emit();
            throw e;
        }
    }

    /**
     * Starts a background future that exports the model and registers it in the registry behind
     * the named Databricks connection, and returns the FutureResponse. The licence is checked
     * first. Privileges are checked on the project key carried by the model id. With no method set
     * in the mapping, any HTTP method reaches this handler.
     */
    @AuditedCall({"msgType", "ml-model-export-to-databricks-registry", "projectKey", "${projectKey}", "modelFullId", "${modelFullId}",
            "connectionName", "${connectionName}", "useUnityCatalog", "${useUnityCatalog}", "modelName", "${modelName}", "experimentName", "${experimentName}"})
    @ResponseBody
    @RequestMapping("/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/export-to-databricks-registry")
    public FutureResponse<DatabricksUtilsKernelProtocol.RequestModelRegistrationResponse> exportToDatabricksRegistry(HttpServletRequest req, @PathVariable String projectKey,
                @PathVariable String analysisId, @PathVariable String mlTaskId, @PathVariable String modelFullId,
                @RequestParam String connectionName, @RequestParam(defaultValue = "false") boolean useUnityCatalog,
                @RequestParam String modelName, @RequestParam String experimentName) throws Exception {
        ScoringExporter.checkExportLicenced();
        FullModelId fmi = FullModelId.parse(modelFullId);
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // verify the connection exists and its details are readable by the caller
        DatabricksModelDeploymentConnection connection = DatabricksUtils.retrieveMandatoryDatabricksConnectionAndCheckDetailsReadable(authCtx, connectionName);

        // The TypeToken carries the generic reply type, so runFuture can type the future's result
        // for the response.
        return futureService.runFuture(new ExportAndRegisterMLflowModelInFutureThread(authCtx, fmi, connection, useUnityCatalog, modelName, experimentName, List.of()),
                0L,
                new TypeToken<FutureResponse<DatabricksUtilsKernelProtocol.RequestModelRegistrationResponse>>(){});
    }

    /**
     * Generates model documentation from an uploaded template file and writes the service's reply
     * as JSON. The model id is parsed and checked against the path project before the privilege
     * check, which uses the id's project key.
     */
    @AuditedCall({ "msgType", "model-document-generation", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}", "mlTaskId", "${mlTaskId}", "modelFullId", "${modelFullId}" })
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/generate-documentation-from-custom-template", method = RequestMethod.POST)
    public void generateDocumentationFromCustomTemplate(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String analysisId, @PathVariable String mlTaskId,
            @PathVariable String modelFullId, @RequestParam("file") MultipartFile customTemplate) throws Exception {

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(),
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey,
                customTemplate.getInputStream(), fmi));
    }

    /**
     * Same as the custom-template route, except the template file comes from getTemplate, given a
     * managed folder id and path along with the model id in its fmi.toString() form.
     */
    @AuditedCall({ "msgType", "model-document-generation", "projectKey", "${projectKey}", "analysisId",
            "${analysisId}", "mlTaskId", "${mlTaskId}", "modelFullId", "${modelFullId}" })
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/generate-documentation-from-template-in-folder", method = RequestMethod.POST)
    public void generateDocumentationFromTemplateInFolder(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String analysisId, @PathVariable String mlTaskId,
            @PathVariable String modelFullId, @RequestParam String folderId, @RequestParam String path) throws Exception {

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        String fullModelId = fmi.toString();
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(),
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        File template = modelDocumentGenerationService.getTemplate(false, fullModelId, authCtx, projectKey, folderId, path);

        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey,
                new FileInputStream(template), fmi));
    }

    /**
     * Same flow using the default template for the model, looked up by its fmi.toString() id. The
     * audit message type differs from the other two documentation routes.
     */
    @AuditedCall({ "msgType", "model-document-generate", "projectKey", "${projectKey}", "analysisId", "${analysisId}", "mlTaskId", "${mlTaskId}", "modelFullId", "${modelFullId}" })
    @RequestMapping(value = "/lab/{analysisId}/{mlTaskId}/models/{modelFullId}/generate-documentation-from-default-template", method = RequestMethod.POST)
    public void generateDocumentationFromDefaultTemplate(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String analysisId, @PathVariable String mlTaskId,
            @PathVariable String modelFullId) throws Exception {

        FullModelId fmi = FullModelId.parse(modelFullId);
        fmi.checkIdsValidity(projectKey);
        String fullModelId = fmi.toString();
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(),
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        File template = modelDocumentGenerationService.getDefaultTemplate(fullModelId);

        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey,
                new FileInputStream(template), fmi));
    }

    /**
     * Sends a generated documentation file as a docx download. A null file from getMdgFile means
     * the id is unknown or the export has not finished, and becomes a NotFoundException.
     */
    @AuditedCall({ "msgType", "model-document-download", "projectKey", "${projectKey}", "exportId",
            "${exportId}" })
    @RequestMapping(value = "/lab/documentations/{exportId}", method = RequestMethod.GET)
    public void downloadModelDocumentation(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String exportId) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        File modelDocumentation = modelDocumentGenerationService.getMdgFile(exportId);
        if (modelDocumentation == null) {
            throw new NotFoundException(
                    "Model Documentation with id '" + exportId + "' doesn't exist or hasn't finished exporting");
        }

        MDGFileUtil.sendDocxDownload(modelDocumentation, resp);
    }


    /**
     * Logger shared by the feature-state merge, which logs each feature it flags as userModified,
     * and by the scatter plot route's failure path.
     */
    static DKULogger logger = DKULogger.getLogger("dku.api.ml.controller");
}
