/*
 * Serves MLflow-compatible REST endpoints for experiment tracking, plus extension endpoints
 * specific to this platform. The project key comes from the request headers, except where an
 * endpoint takes it from the URL path or a request parameter. Almost every handler follows the
 * same order: open a read transaction just long enough to check read, write or admin rights, close
 * it, then call ExperimentTrackingService outside any transaction. Many handlers then emit a
 * success audit event, or a failure audit event before rethrowing, and print the result as MLflow
 * protobuf JSON with JsonFormat. Some failures become MLflow-style error bodies through
 * returnMLflowError instead of propagating. The extension endpoints cover garbage collection,
 * project cleanup, experiments datasets, inference tags, deploying a run's model as a saved model
 * version, and importing lab models.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.prediction.MLflowOrigin;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.experimentsdb.ExperimentsDBDatasetHandler;
import com.daltetra.dip.datasets.experimentsdb.ExperimentsDBDatasetParams;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.experimenttracking.Experiment;
import com.daltetra.dip.experimenttracking.ExperimentTag;
import com.daltetra.dip.experimenttracking.ExperimentTrackingService;
import com.daltetra.dip.experimenttracking.Model;
import com.daltetra.dip.experimenttracking.Run;
import com.daltetra.dip.experimenttracking.RunMetric;
import com.daltetra.dip.experimenttracking.RunParam;
import com.daltetra.dip.experimenttracking.RunTag;
import com.daltetra.dip.experimenttracking.ViewType;
import com.daltetra.dip.experimenttracking.mlflowfilter.MLflowFilterParsingException;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.externalml.mlflow.MLflowModelDeployResult;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.savedmodels.SavedModelsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;
import com.daltetra.dss.shadelib.org.mlflow_project.google.protobuf.InvalidProtocolBufferException;
import com.daltetra.dss.shadelib.org.mlflow_project.google.protobuf.util.JsonFormat;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi/api/{version:\\d\\.\\d}/mlflow")
public class PublicAPIMLflowExperimentTrackingController extends PublicAPIMLflowBaseController {

    /**
     * Used only for the short read transactions around permission checks, except in
     * createProjectExperimentsDataset, which opens a write transaction and commits it.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Only createProjectExperimentsDataset uses this, to persist the new experiments dataset.
     */
    @Autowired
    private DatasetSaveService datasetSaveService;

    /**
     * Does the actual experiment, run, tag, metric and model work. Calls to it happen after the
     * permission transaction has closed.
     */
    @Autowired
    private ExperimentTrackingService experimentTrackingService;

    /**
     * deployRun uses this to start deploying an MLflow model as a saved model version in the
     * background.
     */
    @Autowired
    private SavedModelsService savedModelsService;

    @Autowired
    private UIAuthService authService;

    /**
     * deployRun uses this to check that the caller may USE the Python code environment named for
     * the model.
     */
    @Autowired
    private PermissionsService permissionsService;

    /**
     * deployRun uses this to turn the deployment future into the response it returns.
     */
    @Autowired
    private FutureService futureService;

    @Autowired
    private AnalysisCRUDService analysisCRUDService;

    /**
     * Body of experiment creation, with snake_case field names that match the MLflow JSON keys.
     */
    public static class DSSCreateExperiment {
        String name;
        /**
         * Passed to the service unchanged, next to the artifact root that the handler builds from
         * the managed folder named in the headers.
         */
        String artifact_location;

        List<ExperimentTag> tags;
    }

    @AuditInline
    @RequestMapping(value = {"/experiments/create", "/preview/mlflow/experiments/create"}, method = RequestMethod.POST)
    public void createExperiment(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSCreateExperiment params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            ManagedFolder mf;
            // The managed folder must be resolved while the transaction is open; only the resolved
            // object is used after it closes.
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
                mf = getManagedFolderFromHeaders(req);
            }
            // The artifact root is computed outside the transaction from the resolved folder's
            // project and id.
            String artifactsRoot = buildArtifactRootUriFromManagedFolder(projectKey, mf);
            String experimentId = experimentTrackingService.createExperiment(artifactsRoot, projectKey, params.name, params.artifact_location, params.tags);
            auditTrailService.generic("mlflow-experiment-create").with("projectKey", projectKey).with("name", params .name)
                    .with("artifactLocation", params.artifact_location).emit();
            resp.setStatus(HttpServletResponse.SC_OK);
            // The body is an MLflow CreateExperiment response that holds only the new experiment
            // id.
            resp.getWriter().print(JsonFormat.printer().print(Service.CreateExperiment.Response.newBuilder().setExperimentId(experimentId)));
        } catch (SQLException e) {
            auditTrailService.failure("mlflow-experiment-create", e).with("projectKey", projectKey).with("name", params.name)
                    .with("artifactLocation", params.artifact_location).emit();
            returnMLflowError(resp, HttpServletResponse.SC_BAD_REQUEST, "RESOURCE_ALREADY_EXISTS", "Error creating an experiment named `" + params.name + "'. Check that no experiment with the same name exists.");
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiment-create", e).with("projectKey", projectKey).with("name", params.name)
                    .with("artifactLocation", params.artifact_location).emit();
            throw e;
        }
    }

    /**
     * Returns an MLflow GetExperiment response for the id in the experiment_id query parameter.
     * Note that the success audit type is "mlflow-experiments-get" while the failure type is
     * "mlflow-experiment-get", so a search on audit logs must use both.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/experiments/get", "/preview/mlflow/experiments/get"}, method = RequestMethod.GET)
    public String getExperiment(HttpServletRequest req, @RequestParam("experiment_id") String experimentId) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }
            Experiment experiment = experimentTrackingService.getExperiment(projectKey, experimentId);
            // The service's Experiment is converted to the MLflow protobuf type before it is
            // wrapped in the response.
            Service.Experiment mlflowExperiment = experiment.toMLflowExperiment();
            auditTrailService.generic("mlflow-experiments-get").with("projectKey", projectKey).with("experimentId", experimentId).emit();
            return JsonFormat.printer().print(Service.GetExperiment.Response.newBuilder().setExperiment(mlflowExperiment));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiment-get", e).with("projectKey", projectKey).with("experimentId", experimentId).emit();
            throw e;
        }
    }

    /**
     * Body of experiment search. max_results is a primitive long, so when the body leaves it out
     * it is 0 and is passed to the service as 0.
     */
    public static class DSSExperimentSearch {
        Service.ViewType view_type;
        String filter;
        long max_results;
        List<String> order_by;
    }

    @AuditInline
    @RequestMapping(value = {"/experiments/search", "/preview/mlflow/experiments/search"}, method = RequestMethod.POST)
    public void searchExperiments(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSExperimentSearch params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        // A missing view_type means ACTIVE_ONLY, so a body with only a filter searches active
        // experiments only.
        Service.ViewType viewType = params.view_type != null ? params.view_type : Service.ViewType.ACTIVE_ONLY;
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }
            // The MLflow view type is mapped to the internal ViewType before the search. A filter
            // the parser rejects surfaces as MLflowFilterParsingException, which the first catch
            // handles.
            List<Experiment> experiments = experimentTrackingService.searchExperiments_NT(projectKey, ViewType.fromMLflowViewType(viewType), params.filter, params.max_results, params.order_by);
            List<Service.Experiment> mlflowExperiments = Experiment.toMLflowExperiments(experiments);
            // The audit records the view_type as sent, null when it was absent, rather than the
            // defaulted value. order_by is flattened to one comma-separated string.
            auditTrailService.generic("mlflow-experiments-search").with("projectKey", projectKey)
                    .with("view_type", params.view_type != null ? params.view_type.toString() : null).with("filter", params.filter)
                    .with("max_results", params.max_results).with("order_by", StringUtils.join(params.order_by, ", ")).emit();
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().print(JsonFormat.printer().print(Service.SearchExperiments.Response.newBuilder().addAllExperiments(mlflowExperiments)));
        } catch (MLflowFilterParsingException e) {
            auditTrailService.failure("mlflow-experiments-search", e).with("projectKey", projectKey)
                    .with("view_type", params.view_type != null ? params.view_type.toString() : null).with("filter", params.filter)
                    .with("max_results", params.max_results).with("order_by", StringUtils.join(params.order_by, ", ")).emit();
            returnMLflowError(resp, HttpServletResponse.SC_BAD_REQUEST, "BAD_REQUEST", "Error parsing search experiments filter: " + e.getMessage());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiments-search", e).with("projectKey", projectKey)
                    .with("view_type", params.view_type != null ? params.view_type.toString() : null).with("filter", params.filter)
                    .with("max_results", params.max_results).with("order_by", StringUtils.join(params.order_by, ", ")).emit();
            throw e;
        }
    }

    /**
     * The JSON error shape that MLflow clients read, with error_code and message fields. The
     * constructor without arguments comes alongside the one that sets both fields.
     */
    public static class DSSErrorMesssage {
        public String error_code;
        public String message;

        public DSSErrorMesssage() {
        }

        public DSSErrorMesssage(String error_code, String message) {
            this.error_code = error_code;
            this.message = message;
        }
    }

    /**
     * Sets the status first and then prints the error object as JSON. This keeps the chosen code
     * from being lost once the writer starts sending the body.
     */
    private void returnMLflowError(HttpServletResponse resp, int httpCode, String MLFlowerrorCode, String message) throws IOException {
        resp.setStatus(httpCode);
        // We must return a JSON object here!
        resp.getWriter().print(JSON.json(new DSSErrorMesssage(MLFlowerrorCode, message)));
    }

    /**
     * Looks up an experiment by the experiment_name query parameter. The inner try wraps only the
     * lookup, so a NotFoundException from it becomes a 404 RESOURCE_DOES_NOT_EXIST body with a
     * generic audit event, not a failure event. A NotFoundException raised by checkRead reaches
     * the outer catch and is rethrown after a failure audit.
     */
    @AuditInline
    @RequestMapping(value = {"/experiments/get-by-name", "/preview/mlflow/experiments/get-by-name"}, method = RequestMethod.GET)
    public void getExperimentByName(HttpServletRequest req, HttpServletResponse resp, @RequestParam("experiment_name") String experimentName) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }
            try {
                Experiment experiment = experimentTrackingService.getExperimentByName(projectKey, experimentName);
                Service.Experiment mlflowExperiment = experiment.toMLflowExperiment();
                auditTrailService.generic("mlflow-experiments-get-by-name").with("projectKey", projectKey).with("experimentName", experimentName).emit();
                resp.setStatus(HttpServletResponse.SC_OK);
                resp.getWriter().print(JsonFormat.printer().print(Service.GetExperiment.Response.newBuilder().setExperiment(mlflowExperiment)));
            } catch (NotFoundException nfe) {
                auditTrailService.generic("mlflow-experiments-get-by-name").with("projectKey", projectKey).with("experimentName", experimentName).emit();

                returnMLflowError(resp, HttpServletResponse.SC_NOT_FOUND, "RESOURCE_DOES_NOT_EXIST", "Experiment with name " + experimentName + " not found");
            }
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiments-get-by-name", e).with("projectKey", projectKey).with("experimentName", experimentName).emit();
            throw e;
        }
    }

    /**
     * Body holding only an experiment id, shared by experiment delete and restore.
     */
    public static class DSSExperimentOperation {
        public String experiment_id;
    }

    /**
     * Asks the service to delete the experiment after a write check and answers with an empty
     * MLflow DeleteExperiment response.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/experiments/delete", "/preview/mlflow/experiments/delete"}, method = RequestMethod.POST)
    public String lifecycleDeleteExperiment(HttpServletRequest req, @RequestBody DSSExperimentOperation param) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.deleteExperiment(projectKey, param.experiment_id);
            auditTrailService.generic("mlflow-experiments-lifecycle-delete").with("projectKey", projectKey).with("experimentId", param.experiment_id).emit();
            return JsonFormat.printer().print(Service.DeleteExperiment.Response.newBuilder());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiments-lifecycle-delete", e).with("projectKey", projectKey).with("experimentId", param.experiment_id).emit();
            throw e;
        }
    }

    /**
     * Restores a deleted experiment. An InvalidParameterException from the service becomes a 400
     * RESOURCE_ALREADY_EXISTS body carrying the exception's own message, and no failure audit is
     * emitted on that path. Other errors are audited and rethrown.
     */
    @AuditInline
    @RequestMapping(value = {"/experiments/restore", "/preview/mlflow/experiments/restore"}, method = RequestMethod.POST)
    public void lifecycleRestoreExperiment(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSExperimentOperation param) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.restoreExperiment(projectKey, param.experiment_id);
            auditTrailService.generic("mlflow-experiments-lifecycle-restore").with("projectKey", projectKey).with("experimentId", param.experiment_id).emit();

            resp.setStatus(HttpServletResponse.SC_OK);
            // The success body is an empty response message, so clients get "{}" either way.
            resp.getWriter().print(JsonFormat.printer().print(Service.DeleteExperiment.Response.newBuilder()));
        } catch (InvalidParameterException ipe) {
            returnMLflowError(resp, HttpServletResponse.SC_BAD_REQUEST, "RESOURCE_ALREADY_EXISTS", ipe.getMessage());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiments-lifecycle-restore", e).with("projectKey", projectKey).with("experimentId", param.experiment_id).emit();
            throw e;
        }
    }

    /**
     * Body of run creation. start_time is a primitive long, so a missing value reaches the service
     * as 0.
     */
    public static class DSSCreateRun {
        String experiment_id;
        String user_id;
        long start_time;
        List<RunTag> tags;
        String run_name;
    }

    /**
     * Creates a run and answers with the MLflow run. Two tags are added before the service call:
     * run_name becomes an "mlflow.runName" tag, and the caller's identifier becomes a
     * "dku-ext.dssUser" tag. For example, run_name "r1" with no tags ends as [mlflow.runName=r1,
     * dku-ext.dssUser=<caller>]. The artifact root comes from the header's managed folder, as in
     * createExperiment.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/create", "/preview/mlflow/runs/create"}, method = RequestMethod.POST)
    public String createRun(HttpServletRequest req, @RequestBody DSSCreateRun params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);

        // The run name travels only as a tag; the service call takes no separate name argument.
        if (params.run_name != null) {
            // The tags list is created on demand, because a body without tags leaves it null and
            // add() would fail.
            if (params.tags == null) {
                params.tags = new ArrayList<>();
            }
            params.tags.add(new RunTag("mlflow.runName", params.run_name));
        }
        try {
            AuthCtx authCtx;
            ManagedFolder mf;
            try (Transaction t = transactionService.beginRead()) {
                // The AuthCtx from the write check is kept because it supplies the identifier for
                // the dssUser tag.
                authCtx = checkWrite(req, projectKey);
                mf = getManagedFolderFromHeaders(req);
            }
            String artifactsRoot = buildArtifactRootUriFromManagedFolder(projectKey, mf);
            // Must run before createRun so that the tag is stored with the run.
            addDSSUserTag(params, authCtx);
            Run run = experimentTrackingService.createRun(
                    artifactsRoot, projectKey, params.experiment_id, params.user_id, params.start_time, params.tags);
            Service.Run mlflowRun = run.toMLflowRun();
            auditTrailService.generic("mlflow-run-create").with("projectKey", projectKey)
                    .with("experimentId", params.experiment_id).with("userId", params.user_id)
                    .with("startTime", params.start_time)
                    .emit();
            return JsonFormat.printer().print(Service.CreateRun.Response.newBuilder().setRun(mlflowRun));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-run-create", e).with("projectKey", projectKey).with("experimentId", params.experiment_id)
                    .with("userId", params.user_id).with("startTime", params.start_time)
                    .emit();
            throw e;
        }
    }

    /**
     * Appends a "dku-ext.dssUser" tag holding the caller's identifier, creating the list if it is
     * null. It appends rather than replaces, so a tag with the same key sent by the client stays
     * in the list as well.
     */
    private void addDSSUserTag(DSSCreateRun params, AuthCtx authCtx) {
        RunTag dssUserTag = new RunTag("dku-ext.dssUser", authCtx.getIdentifier());
        if (params.tags == null) {
            params.tags = new ArrayList<>();
        }
        params.tags.add(dssUserTag);
    }

    private String buildArtifactRootUriFromManagedFolder(String contextProjectKey, ManagedFolder mf) {
        SmartObjectRef smartRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.MANAGED_FOLDER, mf.getProjectKey(), mf.getId(), contextProjectKey);
        return "dss-managed-folder://" + smartRef.getSmartName();
    }

    /**
     * Loads the run by the run_id query parameter, passing false as the service flag. It wraps the
     * run in a response message with a single run field.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/get", "/preview/mlflow/runs/get"}, method = RequestMethod.GET)
    public String getRun(HttpServletRequest req, @RequestParam("run_id") String runId) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }
            Run run = experimentTrackingService.getRun(projectKey, runId, false);
            Service.Run mlflowRun = run.toMLflowRun();
            auditTrailService.generic("mlflow-run-get").with("projectKey", projectKey).with("runId", runId).emit();
            return JsonFormat.printer().print(Service.CreateRun.Response.newBuilder().setRun(mlflowRun));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-run-get", e).with("projectKey", projectKey).with("runId", runId).emit();
            throw e;
        }
    }

    /**
     * Returns every recorded value of one metric for one run, each converted with toMLflowMetric.
     * A metric with no history gives a response with an empty metrics list.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/metrics/get-history", "/preview/mlflow/metrics/get-history"}, method = RequestMethod.GET)
    public String getMetricHistory(HttpServletRequest req, @RequestParam String run_id, @RequestParam String metric_key) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }
            List<RunMetric> metrics = experimentTrackingService.getMetricHistory(projectKey, run_id, metric_key);
            List<Service.Metric> protobufMetrics = metrics.stream()
                    .map(m -> m.toMLflowMetric())
                    .collect(Collectors.toList());
            auditTrailService.generic("mlflow-metrics-get-history").with("projectKey", projectKey).with("runId", run_id).with("metricKey", metric_key).emit();
            return JsonFormat.printer().print(Service.GetMetricHistory.Response.newBuilder().addAllMetrics(protobufMetrics));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-metrics-get-history", e).with("projectKey", projectKey).with("runId", run_id).with("metricKey", metric_key).emit();
            throw e;
        }
    }

    /**
     * Body of run update. Only run_id, status and end_time are passed to the service; end_time is
     * 0 when the body leaves it out.
     */
    public static class DSSUpdateRun {
        String run_uuid;
        String run_id;
        String status;
        long end_time;
    }

    /**
     * Returns only the run's info part, not its data, in the MLflow UpdateRun response.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/update", "/preview/mlflow/runs/update"}, method = RequestMethod.POST)
    public String updateRun(HttpServletRequest req, @RequestBody DSSUpdateRun params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            // Only the status and the end time are updated
            Run run = experimentTrackingService.setRunStatusEndTime(projectKey, params.run_id, params.status, params.end_time);
            Service.Run mlflowRun = run.toMLflowRun();
            auditTrailService.generic("mlflow-run-update").with("projectKey", projectKey).with("runId", params.run_id).with("status", params.status)
                    .with("endTime", params.end_time).emit();
            return JsonFormat.printer().print(Service.UpdateRun.Response.newBuilder().setRunInfo(mlflowRun.getInfo()));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-run-update", e).with("projectKey", projectKey).with("runId", params.run_id).with("status", params.status)
                    .with("endTime", params.end_time).emit();
            throw e;
        }
    }

    /**
     * Body of experiment rename: the experiment id and the new name.
     */
    public static class DSSUpdateExperiment {
        String experiment_id;
        String new_name;
    }

    /**
     * Renames an experiment. An InvalidParameterException from the service becomes a 400
     * RESOURCE_ALREADY_EXISTS body naming the clash with an active experiment, and no failure
     * audit is emitted on that path.
     */
    @AuditInline
    @RequestMapping(value = {"/experiments/update", "/preview/mlflow/experiments/update"}, method = RequestMethod.POST)
    public void updateExperiment(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSUpdateExperiment params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.setExperimentName(projectKey, params.experiment_id, params.new_name);
            auditTrailService.generic("mlflow-experiment-update").with("projectKey", projectKey).with("experimentId", params.experiment_id)
                    .with("newName", params.new_name).emit();
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().print(JsonFormat.printer().print(Service.UpdateExperiment.Response.newBuilder()));
        } catch (InvalidParameterException ipe) {
            returnMLflowError(resp, HttpServletResponse.SC_BAD_REQUEST, "RESOURCE_ALREADY_EXISTS", "Error renaming experiment " + params.new_name + "." + " An active experiment has the same name.");
        } catch (Exception e) {
            auditTrailService.failure("mlflow-experiment-update", e).with("projectKey", projectKey)
                    .with("experimentId", params.experiment_id).with("newName", params.new_name).emit();
            throw e;
        }
    }

    /**
     * Body holding only a run id, shared by run delete and restore.
     */
    public static class DSSRunOperation {
        String run_id;
    }

    /**
     * Sets the run's lifecycle stage to "deleted" rather than removing it, which is why restoreRun
     * can bring it back. It answers with the updated run info.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/delete", "/preview/mlflow/runs/delete"}, method = RequestMethod.POST)
    public String deleteRun(HttpServletRequest req, @RequestBody DSSRunOperation params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            Run run = experimentTrackingService.setRunLifecycle(projectKey, params.run_id, "deleted");
            Service.Run mlflowRun = run.toMLflowRun();
            auditTrailService.generic("mlflow-run-delete").with("projectKey", projectKey).with("runId", params.run_id).emit();
            return JsonFormat.printer().print(Service.UpdateRun.Response.newBuilder().setRunInfo(mlflowRun.getInfo()));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-run-delete", e).with("projectKey", projectKey).with("runId", params.run_id).emit();
            throw e;
        }
    }

    /**
     * The reverse of deleteRun: sets the lifecycle stage back to "active" and answers with the
     * updated run info.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/restore", "/preview/mlflow/runs/restore"}, method = RequestMethod.POST)
    public String restoreRun(HttpServletRequest req, @RequestBody DSSRunOperation params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            Run run = experimentTrackingService.setRunLifecycle(projectKey, params.run_id, "active");
            Service.Run mlflowRun = run.toMLflowRun();
            auditTrailService.generic("mlflow-run-restore").with("projectKey", projectKey).with("runId", params.run_id).emit();
            return JsonFormat.printer().print(Service.UpdateRun.Response.newBuilder().setRunInfo(mlflowRun.getInfo()));
        } catch (Exception e) {
            auditTrailService.failure("mlflow-run-restore", e).with("projectKey", projectKey).with("runId", params.run_id).emit();
            throw e;
        }
    }

    /**
     * Sets one run tag. Both run_uuid and run_id go to the service, but only run_id is audited.
     * The catch can rethrow a plain Exception while the method declares only four checked types,
     * because Java's precise rethrow limits e to what the try block can throw.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/set-tag", "/preview/mlflow/runs/set-tag"}, method = RequestMethod.POST)
    public String setTag(HttpServletRequest req, @RequestBody DSSKeyValueParam params) throws DKUSecurityException, NotFoundException, SQLException, InvalidProtocolBufferException {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.setRunTag(projectKey, params.run_uuid, params.run_id, params.key, params.value);
            auditTrailService.generic("mlflow-set_tag").with("projectKey", projectKey).with("runId", params.run_id)
                    .with("key", params.key).with("value", params.value).emit();
            return JsonFormat.printer().print(Service.SetTag.Response.newBuilder().build());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-set_tag", e).with("projectKey", projectKey).with("runId", params.run_id)
                    .with("key", params.key).with("value", params.value).emit();
            throw e;
        }
    }

    /**
     * Sets a tag on an experiment, not a run. It reuses DSSKeyValueParam and the "mlflow-set_tag"
     * audit type of setTag, so audit entries differ only by carrying experimentId instead of
     * runId.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/experiments/set-experiment-tag", "/preview/mlflow/experiments/set-experiment-tag"}, method = RequestMethod.POST)
    public String setExperimentTag(HttpServletRequest req, @RequestBody DSSKeyValueParam params) throws DKUSecurityException, NotFoundException, SQLException, InvalidProtocolBufferException {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.setExperimentTag(projectKey, params.experiment_id, params.key, params.value);
            auditTrailService.generic("mlflow-set_tag").with("projectKey", projectKey)
                    .with("experimentId", params.experiment_id)
                    .with("key", params.key).with("value", params.value).emit();
            return JsonFormat.printer().print(Service.SetTag.Response.newBuilder().build());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-set_tag", e).with("projectKey", projectKey)
                    .with("experimentId", params.experiment_id)
                    .with("key", params.key).with("value", params.value).emit();
            throw e;
        }
    }

    /**
     * Body of run tag deletion: the run id and the tag key.
     */
    public static class DSSKeyParam {
        String run_id;
        String key;
    }

    /**
     * Deletes one run tag by key and answers with an empty MLflow DeleteTag response.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/delete-tag", "/preview/mlflow/runs/delete-tag"}, method = RequestMethod.POST)
    public String deleteTag(HttpServletRequest req, @RequestBody DSSKeyParam params) throws DKUSecurityException, NotFoundException, SQLException, InvalidProtocolBufferException {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.deleteRunTag(projectKey, params.run_id, params.key);
            auditTrailService.generic("mlflow-delete_tag").with("projectKey", projectKey).with("runId", params.run_id).with("key", params.key).emit();
            return JsonFormat.printer().print(Service.DeleteTag.Response.newBuilder().build());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-delete_tag", e).with("projectKey", projectKey).with("runId", params.run_id).with("key", params.key).emit();
            throw e;
        }
    }

    /**
     * Superset body shared by setTag, setExperimentTag and logParameter. Each handler reads only
     * the fields it needs, and the rest stay null.
     */
    public static class DSSKeyValueParam {
        String experiment_id;
        String run_uuid;
        String run_id;
        String key;
        String value;
    }

    /**
     * Records one parameter on a run, identified by run_uuid and run_id together, and answers with
     * an empty LogParam response.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/log-parameter", "/preview/mlflow/runs/log-parameter"}, method = RequestMethod.POST)
    public String logParameter(HttpServletRequest req, @RequestBody DSSKeyValueParam params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.insertParameter(projectKey, params.run_uuid, params.run_id, params.key, params.value);
            auditTrailService.generic("mlflow-log_param").with("projectKey", projectKey)
                    .with("runUUID", params.run_uuid).with("runId", params.run_id)
                    .with("key", params.key).with("value", params.value).emit();
            return JsonFormat.printer().print(Service.LogParam.Response.newBuilder());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-log_param", e).with("projectKey", projectKey)
                    .with("runUUID", params.run_uuid).with("runId", params.run_id)
                    .with("key", params.key).with("value", params.value).emit();
            throw e;
        }
    }

    /**
     * Body of metric logging. value, timestamp and step are primitives, so a missing one arrives
     * as 0.
     */
    public static class DSSLogMetric {
        String run_uuid;
        String run_id;
        String key;
        double value;
        long timestamp;
        long step;
    }

    /**
     * Passes one metric point, with its value, timestamp and step, to insertUpdateMetric. It
     * audits every field and answers with an empty LogMetric response.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/log-metric", "/preview/mlflow/runs/log-metric"}, method = RequestMethod.POST)
    public String logMetric(HttpServletRequest req, @RequestBody DSSLogMetric params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.insertUpdateMetric(projectKey, params.run_uuid, params.run_id, params.key, params.value, params.timestamp, params.step);
            auditTrailService.generic("mlflow-log_metric").with("projectKey", projectKey)
                    .with("runUUID", params.run_uuid).with("runId", params.run_id)
                    .with("key", params.key).with("value", params.value).with("step", params.step)
                    .with("timestamp", params.timestamp).emit();
            return JsonFormat.printer().print(Service.LogMetric.Response.newBuilder());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-log_metric", e).with("projectKey", projectKey)
                    .with("runUUID", params.run_uuid).with("runId", params.run_id)
                    .with("key", params.key).with("value", params.value).with("step", params.step)
                    .with("timestamp", params.timestamp).emit();
            throw e;
        }
    }

    public static class SimpleKeyValueTimestamp extends SimpleKeyValue {
        long timestamp;
    }

    /**
     * Body of batch logging. The three lists start empty, so the service gets a list rather than
     * null for any key the deserializer does not set.
     */
    public static class DSSLogBatch {
        String run_id;
        List<RunMetric> metrics = new ArrayList<>();
        List<RunParam> params = new ArrayList<>();
        List<RunTag> tags = new ArrayList<>();
    }

    /**
     * Passes the whole batch to the service in one call. Only the run id is audited, not the
     * logged values. The empty response object is printed on success.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/log-batch", "/preview/mlflow/runs/log-batch"}, method = RequestMethod.POST)
    public String logBatch(HttpServletRequest req, @RequestBody DSSLogBatch params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            experimentTrackingService.logBatch(projectKey, params.run_id, params.metrics, params.params, params.tags);
            auditTrailService.generic("mlflow-log_batch").with("projectKey", projectKey)
                    .with("runId", params.run_id).emit();
            return JsonFormat.printer().print(Service.LogMetric.Response.newBuilder());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-log_batch", e).with("projectKey", projectKey)
                    .with("runId", params.run_id).emit();
            throw e;
        }
    }

    /**
     * Body of run search. experiment_ids limits the search, run_view_type defaults to ACTIVE_ONLY,
     * and max_results is 0 when absent.
     */
    public static class DSSRunSearch {
        List<String> experiment_ids;
        Service.ViewType run_view_type;
        String filter;
        long max_results;
        List<String> order_by;
    }

    /**
     * Mirrors searchExperiments for runs, passing false as the last service flag. A filter parse
     * error answers 400 BAD_REQUEST; other errors are audited and rethrown.
     */
    @AuditInline
    @RequestMapping(value = {"/runs/search", "/preview/mlflow/runs/search"}, method = RequestMethod.POST)
    public void searchRuns(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSRunSearch params) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        Service.ViewType viewType = params.run_view_type != null ? params.run_view_type : Service.ViewType.ACTIVE_ONLY;
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }
            // The mapped view type, not the raw one, goes to the service, so a null run_view_type
            // searches ACTIVE_ONLY runs.
            List<Run> runs = experimentTrackingService.searchRuns_NT(projectKey, params.experiment_ids, ViewType.fromMLflowViewType(viewType), params.filter, params.max_results, params.order_by, false);
            List<Service.Run> mlflowRuns = Run.toMLflowRuns(runs);
            auditTrailService.generic("mlflow-runs-search").with("projectKey", projectKey)
                    .with("experiment_ids", StringUtils.join(params.experiment_ids, ", "))
                    .with("run_view_type", params.run_view_type != null ? params.run_view_type.toString() : null)
                    .with("filter", params.filter)
                    .with("max_results", params.max_results).with("order_by", StringUtils.join(params.order_by, ", "))
                    .emit();
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.getWriter().print(JsonFormat.printer().print(Service.SearchRuns.Response.newBuilder().addAllRuns(mlflowRuns)));
        } catch (MLflowFilterParsingException e) {
            auditTrailService.failure("mlflow-runs-search", e).with("projectKey", projectKey)
                    .with("experiment_ids", StringUtils.join(params.experiment_ids, ", "))
                    .with("run_view_type", params.run_view_type != null ? params.run_view_type.toString() : null)
                    .with("filter", params.filter)
                    .with("max_results", params.max_results).with("order_by", StringUtils.join(params.order_by, ", "))
                    .emit();
            returnMLflowError(resp, HttpServletResponse.SC_BAD_REQUEST, "BAD_REQUEST", "Error parsing search runs filter: " + e.getMessage());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-runs-search", e).with("projectKey", projectKey)
                    .with("experiment_ids", StringUtils.join(params.experiment_ids, ", "))
                    .with("run_view_type", params.run_view_type != null ? params.run_view_type.toString() : null)
                    .with("filter", params.filter)
                    .with("max_results", params.max_results).with("order_by", StringUtils.join(params.order_by, ", "))
                    .emit();
            throw e;
        }
    }

    /**
     * Only artifact_path is read out of the model description.
     */
    public static class DSSModelJson {
        String artifact_path;
    }

    /**
     * model_json is a JSON document carried as a string field, so it is parsed a second time into
     * DSSModelJson.
     */
    public static class DSSLogRun {
        String run_id;
        String run_uuid;
        String model_json;
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/runs/log-model", "/preview/mlflow/runs/log-model"}, method = RequestMethod.POST)
    public String logModel(HttpServletRequest req, @RequestBody DSSLogRun params) throws Exception {
        // Parsing happens before the try block, so a malformed model_json fails without any audit
        // event. The catch block also relies on it, since it reads model_json.artifact_path, which
        // exists only after a successful parse.
        DSSModelJson model_json = JSON.parse(params.model_json, DSSModelJson.class);
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkWrite(req, projectKey);
            }
            // Records the model's artifact path on the run, and answers with an empty LogModel
            // response.
            experimentTrackingService.logModel(projectKey, params.run_uuid, params.run_id, model_json.artifact_path);
            auditTrailService.generic("mlflow-log_model").with("projectKey", projectKey)
                    .with("runUUID", params.run_uuid).with("runId", params.run_id)
                    .with("artifactPath", model_json.artifact_path)
                    .emit();
            return JsonFormat.printer().print(Service.LogModel.Response.newBuilder());
        } catch (Exception e) {
            auditTrailService.failure("mlflow-log_model", e).with("projectKey", projectKey)
                    .with("runUUID", params.run_uuid).with("runId", params.run_id)
                    .with("artifactPath", model_json.artifact_path)
                    .emit();
            throw e;
        }
    }

    /**
     * Extension endpoint that returns the run's models as a plain list. Spring's message
     * conversion serializes it, not JsonFormat, so the shape is the internal Model class rather
     * than an MLflow message. runId comes from the URL path.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value = {"/extension/models/{runId}"}, method = RequestMethod.GET)
    public List<Model> listModels(HttpServletRequest req, @PathVariable String runId) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            try (Transaction t = transactionService.beginRead()) {
                checkRead(req, projectKey);
            }
            List<Model> ret = experimentTrackingService.listRunModels(projectKey, runId);
            auditTrailService.generic("mlflow-list_models").with("projectKey", projectKey).with("runId", runId).emit();
            return ret;
        } catch (Exception e) {
            auditTrailService.failure("mlflow-list_models", e).with("projectKey", projectKey).with("runId", runId).emit();
            throw e;
        }
    }


    /**
     * Extension endpoint with no body that needs write rights. The caller's AuthCtx goes to the
     * service. On success the response keeps its default status and has no body.
     */
    @AuditInline
    @RequestMapping(value = "/extension/garbage-collect", method = RequestMethod.POST)
    public void garbageCollect(HttpServletRequest req) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = checkWrite(req, projectKey);
            }
            experimentTrackingService.garbageCollect_NT(authCtx, projectKey);
            auditTrailService.generic("mlflow-garbage_collect").with("projectKey", projectKey).emit();
        } catch (Exception e) {
            auditTrailService.failure("mlflow-garbage_collect", e).with("projectKey", projectKey).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "mlflow-clean-db", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/extension/clean-db/{projectKey}", method = RequestMethod.DELETE)
    public void cleanExperimentsDB(HttpServletRequest req, @PathVariable String projectKey) throws DKUSecurityException, SQLException {
        try (Transaction t = transactionService.beginRead()) {
            checkAdmin(req, projectKey);
        }
        experimentTrackingService.cleanProject(projectKey);
    }

    /**
     * Body of experiments dataset creation. Unlike the MLflow bodies its keys are camelCase;
     * viewType defaults to ACTIVE_ONLY and format to LONG.
     */
    public static class DSSCreateETDataset {
        String datasetName;
        List<String> experimentIds;
        Service.ViewType viewType = Service.ViewType.ACTIVE_ONLY;
        String filter;
        List<String> orderBy;
        ExperimentsDBDatasetParams.Format format = ExperimentsDBDatasetParams.Format.LONG;
    }

    /**
     * Creates an "ExperimentsDB" dataset in the header's project that queries this project's
     * experiments. It is the one handler that keeps a write transaction open for the whole job.
     * The created dataset's JSON is written to the response before the commit, so the commit runs
     * only if creation and writing both succeed.
     */
    @AuditedCall({"msgType", "create-project-experiments-dataset"})
    @RequestMapping(value = "/extension/create-project-experiments-dataset", method = RequestMethod.POST)
    public void createProjectExperimentsDataset(HttpServletRequest req, HttpServletResponse resp, @RequestBody DSSCreateETDataset queryParams) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = checkWrite(req, projectKey);

            // Starts from the managed defaults of the ExperimentsDB dataset type and then
            // overrides its query parameters.
            DatasetHandler.DatasetMeta<?, ?> datasetMeta = DatasetHandlerFactory.getMeta("ExperimentsDB");
            Dataset dataset =new Dataset();
            // The full name joins project key and dataset name with a dot: project "P1" and name
            // "runs" give "P1.runs".
            dataset.setFullName(projectKey + "." + queryParams.datasetName);
            datasetMeta.fillManagedDatasetParams(dataset,null,null);
            ExperimentsDBDatasetParams params = dataset.getParamsAs(ExperimentsDBDatasetParams.class);

            // Scope is fixed to PROJECT; only the experiment ids, view, filter, order and format
            // come from the request.
            params.scope = ExperimentsDBDatasetParams.RetrievalScope.PROJECT;
            params.experimentIds = queryParams.experimentIds;
            params.viewType = ViewType.fromMLflowViewType(queryParams.viewType);
            params.filter = queryParams.filter;
            params.orderBy = queryParams.orderBy;
            params.format = queryParams.format;

            // The schema is derived from the same scope and format set just above, so the declared
            // columns match what the dataset returns. LONG is used unless the body says otherwise.
            dataset.setSchema(ExperimentsDBDatasetHandler.getSchema(params.scope, params.format));

            DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildDefault();

            writeJSON(resp, datasetSaveService.create(projectKey, dataset.serialize(), dsCtx, authCtx));
            // The commit message records the project and the output format.
            t.commit("Added dataset to view experiments of project " + projectKey + " in format " + params.format);
        }
    }

    /**
     * Body of inference info. classes must be a JSON array of strings, such as ["a","b"], because
     * retrieveInferenceInfo parses it as a list.
     */
    public static class DDSRunDeploymentInfo {
        String run_id;
        String classes;
        String prediction_type;
        String code_env_name;
        String target;
    }

    /**
     * Stores inference info as "dku-ext." run tags, which retrieveInferenceInfo reads back when
     * deployRun is called with useInferenceInfo. The prediction type tag is always written, while
     * classes, code env and target are written only when non-empty. run_id is passed as both the
     * uuid and the id.
     */
    @AuditedCall({"msgType", "set_run_inference_info", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/extension/set-run-inference-info", method = RequestMethod.POST)
    public void setRunDeploymentInfo(HttpServletRequest req, @RequestBody DDSRunDeploymentInfo info) throws Exception {
        String projectKey = getProjectKeyFromHeaders(req);

        try (Transaction t = transactionService.beginRead()
        ) {
            checkWrite(req, projectKey);
        }
        // This runs even when prediction_type is null or empty, so it always sets the
        // dku-ext.predictionType tag for the run.
        experimentTrackingService.setRunTag(projectKey, info.run_id, info.run_id, "dku-ext.predictionType", info.prediction_type);
        if (StringUtils.isNotEmpty(info.classes)) {
            experimentTrackingService.setRunTag(projectKey, info.run_id, info.run_id, "dku-ext.targetClasses", info.classes);
        }
        if (StringUtils.isNotEmpty(info.code_env_name)) {
            experimentTrackingService.setRunTag(projectKey, info.run_id, info.run_id, "dku-ext.codeEnv", info.code_env_name);
        }
        if (StringUtils.isNotEmpty(info.target)) {
            experimentTrackingService.setRunTag(projectKey, info.run_id, info.run_id, "dku-ext.target", info.target);
        }

    }

    /**
     * Copies the dku-ext inference tags of a run into modelVersionInfo, changing it in place. The
     * prediction type is always assigned: a missing tag or "OTHER" sets it to null. Code env,
     * target and classes replace the current values only when their tag exists. If a key appears
     * more than once, findAny takes any one of the matching tags.
     */
    private void retrieveInferenceInfo(Run run, MLFlowModelVersionInfo modelVersionInfo) {
        //check for prediction type
        RunTag predictionTypeRT = run.data.runTags.stream().filter(tag -> tag.key.equals("dku-ext.predictionType")).findAny().orElse(null);
        PredictionMLTask.PredictionType predictionType = null;
        // "OTHER" is accepted but maps to no enum value, so it leaves predictionType null just
        // like a missing tag.
        if (predictionTypeRT != null && !"OTHER".equals(predictionTypeRT.value)) {
            try {
                // valueOf is case-sensitive: "REGRESSION" works, while "regression" throws and is
                // rethrown with the list of accepted names.
                predictionType = PredictionMLTask.PredictionType.valueOf(predictionTypeRT.value);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(predictionTypeRT.value + " is not a valid prediction type. Use \"REGRESSION\", \"BINARY_CLASSIFICATION\", \"MULTICLASS\" or \"OTHER\"");
            }
        }
        // A valid enum value can still be refused if it does not support MLflow and External
        // models.
        if (predictionType != null && !predictionType.supportsMLflowAndExternal()) {
            throw new IllegalArgumentException(predictionTypeRT.value + " prediction type is not supported for MLflow or External models. Use \"REGRESSION\", \"BINARY_CLASSIFICATION\", \"MULTICLASS\" or \"OTHER\"");
        }
        // Assigned even when null, so an explicit predictionType in the request is cleared when
        // the run has no usable tag.
        modelVersionInfo.predictionType = predictionType;
        //check for python code env name
        RunTag codeEnvRT = run.data.runTags.stream().filter(tag -> tag.key.equals("dku-ext.codeEnv")).findAny().orElse(null);
        // Only a present tag overrides a code env name that the caller already set.
        if (codeEnvRT != null) {
            modelVersionInfo.pythonCodeEnvName = codeEnvRT.value;
        }
        //check for target column name
        RunTag targetRT = run.data.runTags.stream().filter(tag -> tag.key.equals("dku-ext.target")).findAny().orElse(null);
        if (targetRT != null) {
            modelVersionInfo.targetColumnName = targetRT.value;
        }
        //check for class label
        RunTag classesRT = run.data.runTags.stream().filter(tag -> tag.key.equals("dku-ext.targetClasses")).findAny().orElse(null);

        // With the tag ["a","b"] this builds two ClassLabel objects, "a" and "b", in order,
        // replacing any labels from the request.
        if (classesRT != null) {
            List<MLFlowModelVersionInfo.ClassLabel> classLabels = new ArrayList<>();
            List<String> classes = JSON.parse(classesRT.value, ArrayList.class);
            for (String aClass : classes) {
                MLFlowModelVersionInfo.ClassLabel label = new MLFlowModelVersionInfo.ClassLabel();
                label.label = aClass;
                classLabels.add(label);
            }
            modelVersionInfo.classLabels = classLabels;
        }
    }

    /**
     * Deploys a run's model as version versionId of saved model smId and returns the final result
     * of the deployment future. The steps are: a write check, loading the run with the service
     * flag true, optionally merging its inference tags, splitting artifactUri into folder id and
     * path, a code env USE check, choosing the model subfolder, validating the arguments, then
     * starting the deployment. Defaults: binary threshold 0.5, optimal threshold used, reports
     * kept, inference tags used.
     */
    @AuditedCall({"msgType", "deploy-run", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @ResponseBody
    @RequestMapping(value = "/extension/deploy-run", method = RequestMethod.POST)
    public FutureResponse<MLflowModelDeployResult> deployRun(HttpServletRequest req,
                                                             @RequestParam String projectKey,
                                                             @RequestParam String smId,
                                                             @RequestParam String runId,
                                                             @RequestParam String versionId,
                                                             @RequestParam MLFlowModelVersionInfo modelVersionInfo,
                                                             @RequestParam(defaultValue = "") String modelSubfolder, // Default is that the run contains only one model (MLFlow standard)
                                                             @RequestParam(required = false) SamplingParam samplingParam,
                                                             @RequestParam(defaultValue = "true") boolean activate,
                                                             @RequestParam(defaultValue = "0.5") double binaryClassificationThreshold,
                                                             @RequestParam(defaultValue = "true") boolean useOptimalThreshold,
                                                             @RequestParam(defaultValue = "false") boolean skipExpensiveReports,
                                                             @RequestParam(defaultValue = "true") boolean useInferenceInfo) throws Exception {

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = checkWrite(req, projectKey);
        }
        Run run = experimentTrackingService.getRun(projectKey, runId, true);
        if (useInferenceInfo) {
            retrieveInferenceInfo(run, modelVersionInfo);
        }
        String path = run.info.artifactUri.split("//")[1]; // Remove the managed-folder prefix
        // The first segment after "//" is the folder id: "F1" in the example above.
        String folderId = run.info.artifactUri.split("//")[1].split("/")[0];
        try (Transaction t = transactionService.beginRead()) {
           // Checked after inference info is merged, so the env name can come from the
           // dku-ext.codeEnv tag rather than the request.
           permissionsService.checkCodeEnvPrivileges(authCtx, CodeEnvModel.EnvLang.PYTHON,
                   modelVersionInfo.pythonCodeEnvName,
                   new Privileges.CodeEnvLevelPrivilegeType[]{Privileges.CodeEnvLevelPrivilegeType.USE});
        }
        //if no subfolder is given, the run must contain exactly one model, which is used
        if (modelSubfolder.equals("")) {
            // An empty subfolder means the run must list exactly one model. A run with zero models
            // throws here too, not only one with several.
            List<Model> models = experimentTrackingService.listRunModels(projectKey, runId);
            if (models.size() != 1) {
                throw new RuntimeException("Unexpected multiple model folders in managed folder");
            }
            // The single model's artifact path becomes the subfolder, and it is used both in the
            // path and in the origin.
            modelSubfolder = models.get(0).artifactPath;
        }
        // Drops the folder id: "F1/exp/run/artifacts" becomes "exp/run/artifacts". Adding
        // subfolder "model" then gives "exp/run/artifacts/model", a path relative to the folder.
        path = path.substring(path.indexOf('/') + 1); // Remove the folder id
        path = path + "/" + modelSubfolder;
        // The origin records the experiment, the run, the full artifact URI and the subfolder
        // actually used, including one chosen automatically.
        MLflowOrigin origin = new MLflowOrigin(run.info.experimentId, runId, run.info.artifactUri, modelSubfolder);

        //check class labels validity when features are gathered from a dataset
        if (StringUtils.isNotEmpty(modelVersionInfo.gatherFeaturesFromDataset)) {
            // Class labels are required only for classification when features are gathered from a
            // dataset. Regression, or a null prediction type, skips this check.
            if (modelVersionInfo.predictionType == PredictionMLTask.PredictionType.MULTICLASS || modelVersionInfo.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) {
                checkArgument(CollectionUtils.isNotEmpty(modelVersionInfo.classLabels), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, "Class labels must be specified for a prediction model");
            }
        }
        // This comes after the optional tag merge, so either the request or a dku-ext.codeEnv tag
        // can satisfy it.
        checkArgument(modelVersionInfo.pythonCodeEnvName != null, PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, "A python code environment name must be set either in modelVersionInfo or via set_inference_info");


        // Evaluation needs a target column, and the evaluation dataset is the features dataset.
        // The sampling param is copied even when it is null.
        if (StringUtils.isNotBlank(modelVersionInfo.gatherFeaturesFromDataset)) {
            checkArgument(StringUtils.isNotBlank(modelVersionInfo.targetColumnName), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                    "A target column name must be set either in modelVersionInfo or via set_inference_info to evaluate the model");
            modelVersionInfo.evaluationDatasetSmartName = modelVersionInfo.gatherFeaturesFromDataset;
            modelVersionInfo.evaluationSamplingParam = samplingParam;
        }
        //If no samplingparam, default to first 10k lines
        StreamableDatasetSelection selection = samplingParam == null ? StreamableDatasetSelection.head10K() :
                StreamableDatasetSelection.fromSamplingParam(samplingParam);
        // With no sampling param the selection is the first 10,000 rows; otherwise it is built
        // from the param. The future is handed to futureService, and its final response is what
        // this method returns.
        FutureResponse<MLflowModelDeployResult> response = savedModelsService.deployMLflowModelInFuture(authCtx,
                projectKey, smId, folderId, path, versionId, modelVersionInfo, origin, selection, activate, binaryClassificationThreshold, useOptimalThreshold, skipExpensiveReports);
        return futureService.waitForFinalResponse(response);
    }

    /**
     * Accepts an MLflow log-inputs call but stores nothing. After a read check it logs a warning
     * naming the servlet path and returns "{}". The body is bound to an unrelated type and never
     * read.
     */
    @AuditedCall({"msgType", "log_inputs", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = {"/runs/log-inputs", "/preview/mlflow/runs/log-inputs"}, method = RequestMethod.POST)
    public String logInputs(HttpServletRequest req, @RequestBody PublicAPIMLflowRepositoryController.DSSRegisteredModelCreation info) throws Exception { // DSSRegisteredModelCreation is only used as a placeholder body type
        String projectKey = getProjectKeyFromHeaders(req);
        try (Transaction t = transactionService.beginRead()) {
            checkRead(req, projectKey);
        }
        logger.warnV("Calling noop registry method %s", req.getServletPath());
        return "{}";
    }

    /**
     * Imports lab models into an experiment as runs. Each full model id string is parsed with
     * FullModelId.parse before the write-checked user, the project and the target experiment are
     * passed to the service. The project key comes from a request parameter, not the headers.
     */
    @AuditedCall({"msgType", "import-analysis-models-into-experiment-tracking", "projectKey", "${projectKey}", "experimentId", "${experimentId}"})
    @RequestMapping(value = "/import-analysis-models-into-experiment-tracking", method = RequestMethod.POST )
    public void createRunsForLabModels(HttpServletRequest req, @RequestParam String projectKey, @RequestParam List<String> fullModelIds, @RequestParam String experimentId) throws Exception {
        logger.debug("Comparing with experiment tracking model_ids : " + fullModelIds);
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = checkWrite(req, projectKey);
        }
        List<FullModelId> parsedFullModelIds = fullModelIds.stream().map(FullModelId::parse).collect(Collectors.toList());
        experimentTrackingService.createRunsFromAnalyses(user, projectKey, parsedFullModelIds, experimentId);
    }


}
