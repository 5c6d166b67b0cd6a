/*
 * Serves a project's model evaluation stores over REST under two URL prefixes that reach the same
 * handlers: listing, creating, reading, updating and deleting stores; listing, reading, adding and
 * deleting their evaluations; reading metric values and history; computing metrics and running
 * checks; and drift, schema, sample download, user meta and per-time-series metrics for one
 * evaluation. Most handlers resolve the caller's auth context, check a project privilege inside a
 * read or write transaction, and load the store there. Several then do the heavier work after that
 * transaction has closed. Metric computation treats each evaluation id as a partition, built by
 * fakeMEVersionPartition. Sample, drift, schema, custom evaluation and per-time-series endpoints
 * first pass through ensureTabularStore, which rejects any store whose flavor is not TABULAR.
 */
package com.daltetra.dip.server.api.modelevaluation;

import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.model.core.BaseUserMeta;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.mec.AbstractModelEvaluation;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.ModelEvaluationService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.mec.drift.DriftParams;
import com.daltetra.dip.mec.drift.DriftResult;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricUtils;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.metrics.MetricsLaunchService;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Both the modelevaluationstores and evaluationstores prefixes map onto this one controller, so
 * every handler below answers on either path.
 */
@Controller
@RequestMapping({"/publicapi/projects/{projectKey}/modelevaluationstores",
                 "/publicapi/projects/{projectKey}/evaluationstores"})
public class PublicAPIModelEvaluationStoresController extends PublicAPIControllerBase {
    // Only injected services and the logger are held in fields; all request data lives in locals,
    // so nothing carries over from one request to the next.
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private KernelsModelEvaluationStoresService kernelsModelEvaluationStoresService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private MetricsService metricsService;
    @Autowired private MetricsLaunchService metricsLaunchService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private FutureService futureService;
    @Autowired private ProjectsService projectsService;
    @Autowired private ModelEvaluationService modelEvaluationService;
    @Autowired private SavedModelsCRUDService savedModelsCRUDService;
    @Autowired private MetricsComputationService metricsComputationService;

    /* ************** Basics ************** */
    @AuditedCall({"msgType", "modelevaluationstores-list",
            "projectKey", "${projectKey}", "flavor", "${flavor}"})
    @ResponseBody
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public List<ModelEvaluationStore> list(HttpServletRequest req,
                                           @PathVariable String projectKey,
                                           @RequestParam @Nullable ModelEvaluationStore.ModelEvaluationStoreFlavor flavor) throws Exception {
        // Here getTicketOrKey runs inside the read transaction. Handlers that open a write
        // transaction instead call the _NT variant before it opens.
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // All stores of the project are fetched first and narrowed by flavor in memory
            // afterwards.
            List<ModelEvaluationStore> ret = kernelsModelEvaluationStoresService.list(projectKey);
            // With no flavor parameter, only TABULAR and LLM stores are returned, and a store of
            // any other flavor is filtered out. With a flavor given, only stores of exactly that
            // flavor are kept.
            if (flavor == null) {
                List<ModelEvaluationStore.ModelEvaluationStoreFlavor> validFlavors = List.of(
                        ModelEvaluationStore.ModelEvaluationStoreFlavor.TABULAR,
                        ModelEvaluationStore.ModelEvaluationStoreFlavor.LLM);
                return ret.stream().filter(evaluationStore -> validFlavors.contains(evaluationStore.mesFlavor)).toList();
            } else {
                return ret.stream().filter(evaluationStore -> evaluationStore.mesFlavor == flavor).toList();
            }
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public ResponseMessageWithId add(HttpServletRequest req, @PathVariable String projectKey,
                                     @RequestParam(defaultValue = "TABULAR") ModelEvaluationStore.ModelEvaluationStoreFlavor flavor) throws Exception {
        // The body is read as a raw JsonObject rather than a typed store, so that an absent or
        // empty projectKey can be detected and filled in before typed parsing.
        JsonObject mesObject = getRequestBodyAs(req, JsonObject.class);
        // The name must be present and not blank. A body without it fails here, before any
        // transaction or audit.
        require(mesObject.has("name") && StringUtils.isNotBlank(mesObject.get("name").getAsString()), "Required field 'name' is missing.");
        // An absent, JSON-null or empty projectKey takes the URL's value. Any other value must
        // equal the URL's projectKey exactly, or the request is refused.
        if (!mesObject.has("projectKey") || mesObject.get("projectKey").isJsonNull() || mesObject.get("projectKey").getAsString().length() <= 0) {
            mesObject.addProperty("projectKey", projectKey);
        } else {
            require(mesObject.get("projectKey").getAsString().equals(projectKey), "Model evaluation store projectKey does not match the requested URL");
        }

        // The _NT lookup runs before the write transaction opens, because beginWriteAsLoggedInUser
        // needs the auth context as its argument.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The parsed body only supplies the editable fields. The new store gets its id from the
        // constructor and its flavor from the query parameter, which defaults to TABULAR, so any
        // id in the body is ignored.
        ModelEvaluationStore mes = JSON.parse(mesObject, ModelEvaluationStore.class);
        ModelEvaluationStore created = new ModelEvaluationStore(projectKey, flavor);
        copyMESFields(mes, created);
        // The message is built once, before the transaction, and serves both as the commit message
        // and as the response text.
        String commitMessage = "Created model evaluation store " + created.id + " (named " + created.name + ")" + " in " + created.projectKey;

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // WRITE_CONF is checked inside the write transaction, so a refusal lands in the catch
            // block and is audited as a failure.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The duplicate check runs on the id the constructor assigned. A clash throws
            // IllegalArgumentException, which the catch block audits and rethrows.
            if (modelEvaluationStoresCRUDService.getOrNull(created.projectKey, created.id) != null)
                throw new IllegalArgumentException("The model evaluation store '" + created.id + "' already exists in project " + created.projectKey);
            modelEvaluationStoresCRUDService.save(created, true, false);
            t.commit(commitMessage);
            // mes.projectKey here always equals the URL projectKey, because the checks above
            // either filled it in or required it to match.
            auditTrailService.generic("modelevaluationstore-create")
                    .with("projectKey", mes.projectKey)
                    .with("mesId", created.id)
                    .with("name", mes.name)
                    .emit();
        } catch (Exception e) {
            // The failure is audited with the new store's id, and the exception is rethrown so
            // the caller still sees the error.
            auditTrailService.failure("modelevaluationstore-create", e)
                    .with("projectKey", mes.projectKey)
                    .with("mesId", created.id)
                    .with("name", mes.name)
                    .emit();
            throw e;
        }

        // The caller gets back the generated id together with the commit message, which is how a
        // client learns the new store's id.
        return new PublicAPIControllerBase.ResponseMessageWithId(created.id, commitMessage);
    }

    /**
     * Copies the user-editable fields of a model evaluation store from source to target.
     * Identity fields (id, projectKey, flavor) are left untouched.
     */
    private void copyMESFields(ModelEvaluationStore source, ModelEvaluationStore target) {
        // Reference-typed fields are assigned, not cloned, so target shares them with source. A
        // null in source overwrites the target's value. In update this means a body that omits,
        // say, description clears it on the stored store. Fields not listed here keep their old
        // values on the target.
        target.name = source.name;
        target.checklists = source.checklists;
        target.creationTag = source.creationTag;
        target.versionTag = source.versionTag;
        target.tags = source.tags;
        target.description = source.description;
        target.shortDesc = source.shortDesc;
        target.flowOptions = source.flowOptions;
        target.rebuildBehavior = source.rebuildBehavior;
        target.customFields = source.customFields;
        target.partitioning = source.partitioning;
        target.metrics = source.metrics;
        target.metricsChecks = source.metricsChecks;
    }

    @AuditedCall({"msgType", "modelevaluationstore-get",
            "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}", method = RequestMethod.GET)
    public ModelEvaluationStore get(HttpServletRequest req,
                                    @PathVariable String projectKey,
                                    @PathVariable String mesId) throws Exception {

        // The store is looked up with getMandatory inside the read transaction, after the
        // READ_CONF check.
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return kernelsModelEvaluationStoresService.getMandatory(projectKey, mesId);
        }
    }

    @AuditedCall({"msgType", "modelevaluationstore-save",
            "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}", method = RequestMethod.PUT)
    public String update(HttpServletRequest req,
                         @PathVariable String projectKey,
                         @PathVariable String mesId) throws Exception {
        // Unlike add, update parses the body straight into a typed store and requires projectKey,
        // name and id all to be set.
        ModelEvaluationStore mes = getRequestBodyAs(req, ModelEvaluationStore.class);
        require(StringUtils.isNotBlank(mes.projectKey), "Required field 'projectKey' is missing.");
        require(StringUtils.isNotBlank(mes.name), "Required field 'name' is missing.");
        require(StringUtils.isNotBlank(mes.id), "Required field 'id' is missing.");

        // Both identity fields of the body must match the URL. A body with id "a" sent to /b is
        // refused before any transaction opens.
        require(mes.projectKey.equals(projectKey), "Model evaluation store projectKey does not match the requested URL");
        require(mes.id.equals(mesId), "Model evaluation store id does not match the requested URL");


        String commitMessage = "Updated model evaluation store " + mes.projectKey + "." + mes.id;

        final AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The stored store is loaded and only its editable fields are overwritten. Id,
            // projectKey and flavor therefore always come from storage, never from the body.
            ModelEvaluationStore existingMes = modelEvaluationStoresCRUDService.getMandatory(mes.projectKey, mes.id);
            copyMESFields(mes, existingMes);
            // This save passes false as its first flag, where add passes true.
            modelEvaluationStoresCRUDService.save(existingMes, false, false);
            t.commit(commitMessage);
        }
        return commitMessage;
    }

    @AuditedCall({"msgType", "modelevaluationstore-delete",
            "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}", method = RequestMethod.DELETE)
    public String delete(HttpServletRequest req,
                         @PathVariable String projectKey, @PathVariable String mesId) throws Exception {
        // The commit message is built from the URL values alone, because delete reads no body.
        String commitMessage = "Deleted model evaluation store " + projectKey + "." + mesId;
        final AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The deletion and the flow graph cache invalidation both run before the commit,
            // inside the same write transaction.
            modelEvaluationStoresCRUDService.performDeletion(authCtx, projectKey, mesId, null);
            // The project's cached flow graph is dropped after the store goes, so a later graph
            // lookup cannot show the deleted store.
            flowGraphService.invalidateCache(projectKey);
            t.commit(commitMessage);
        }
        return commitMessage;
    }

    /* ************** Evaluations ************** */
    @AuditedCall({"msgType", "modelevaluationstore-list-evaluations",
            "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/", method = RequestMethod.GET)
    public List<AbstractModelEvaluation> listEvaluations(HttpServletRequest req,
                                                         @PathVariable String projectKey,
                                                         @PathVariable String mesId) throws Exception {

        ModelEvaluationStore mes;
        // Only the privilege check and the store lookup use the read transaction. Listing the
        // evaluations happens after it closes.
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mes = kernelsModelEvaluationStoresService.getMandatory(projectKey, mesId);
        }
        return kernelsModelEvaluationStoresService.listEvaluations(mes);
    }

    @AuditedCall({"msgType", "modelevaluationstore-get-latest-evaluation",
            "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/latestEvaluationId", method = RequestMethod.GET)
    public String getLatestEvaluationId(HttpServletRequest req,
                                        @PathVariable String projectKey,
                                        @PathVariable String mesId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The latest id is returned as is, with no null check. getLastEvaluationMetrics, by
            // contrast, turns a null here into NotFoundException.
            return modelEvaluationStoresCRUDService.getLatestEvaluationId(projectKey, mesId);
        }
    }

    @AuditedCall({"msgType", "modelevaluationstore-get-evaluation",
            "projectKey", "${projectKey}", "mesId", "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/{evaluationId:.+}", method = RequestMethod.GET)
    public ModelEvaluationStoresCRUDService.AbstractModelEvaluationDetails getEvaluation(HttpServletRequest req,
                                                        @PathVariable String projectKey,
                                                        @PathVariable String mesId,
                                                        @PathVariable String evaluationId) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ModelEvaluationStore mes = kernelsModelEvaluationStoresService.getMandatory(projectKey, mesId);
            // Details are built from the store that getMandatory loaded, within the same read
            // transaction as the privilege check.
            return modelEvaluationStoresCRUDService.getEvaluationDetails(mes, evaluationId);
        }
    }

    @AuditedCall({"msgType", "modelevaluationstore-delete-evaluations",
            "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/", method = RequestMethod.DELETE)
    public List<String> deleteEvaluations(HttpServletRequest req,
                                          @PathVariable String projectKey,
                                          @PathVariable String mesId) throws Exception {
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            // Deleting evaluations needs WRITE_CONF, even though the check runs inside a read
            // transaction.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            mes = kernelsModelEvaluationStoresService.getMandatory(projectKey, mesId);
        }
        // The body is read only after the privilege check and store lookup, and it must be a JSON
        // array of evaluation ids.
        List<String> evaluationsToDelete = getRequestBodyAs(req, new TypeToken<List<String>>() {
        });
        modelEvaluationStoresCRUDService.deleteEvaluations(mes, evaluationsToDelete);
        // The response echoes the ids exactly as sent in the body, whatever deleteEvaluations did
        // with each one.
        return evaluationsToDelete;
    }

    /* ************** Metrics ************** */

    @AuditedCall({"msgType", "modelevaluationstore-get-metrics",
            "projectKey", "${projectKey}", "mesId", "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/{evaluationId:.+}/metrics", method = RequestMethod.GET)
    public MetricsService.ComputedMetrics getEvaluationMetrics(HttpServletRequest req,
                                                               @PathVariable String projectKey,
                                                               @PathVariable String mesId,
                                                               @PathVariable String evaluationId) throws Exception {
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The store is loaded here with getMandatoryUnsafe, not the getMandatory used by get.
            mes = modelEvaluationStoresCRUDService.getMandatoryUnsafe(projectKey, mesId);
        }
        // The metrics are read after the transaction closes. The helper asserts that no
        // transaction is attached.
        return getComputedMetricsForEvaluation_NT(mes, evaluationId);
    }

    @AuditedCall({"msgType", "modelevaluationstore-get-last-metrics",
            "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/metrics/last", method = RequestMethod.GET)
    public MetricsService.ComputedMetrics getLastEvaluationMetrics(HttpServletRequest req,
                                                                   @PathVariable String projectKey,
                                                                   @PathVariable String mesId) throws Exception {
        String latestEvaluationId;
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The latest evaluation id is resolved first. A store with no evaluations fails with
            // NotFoundException before the store itself is loaded.
            latestEvaluationId = modelEvaluationStoresCRUDService.getLatestEvaluationId(projectKey, mesId);
            if (null == latestEvaluationId) {
                throw new NotFoundException("Model evaluation store " + mesId + " contains no evaluation");
            }

            mes = modelEvaluationStoresCRUDService.getMandatoryUnsafe(projectKey, mesId);
        }
        return getComputedMetricsForEvaluation_NT(mes, latestEvaluationId);
    }

    @AuditedCall({"msgType", "modelevaluationstore-read-status",
            "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/metrics/history", method = RequestMethod.GET)
    public MetricsService.MetricHistoryData getHistoryValuesOnMES(HttpServletRequest req,
                                                            @PathVariable String projectKey,
                                                            @PathVariable String mesId,
                                                            @RequestParam String metricLookup) throws Exception {
        final ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            mes = modelEvaluationStoresCRUDService.getMandatoryUnsafe(projectKey, mesId);
        }

        // The lookup string is resolved against the store's last known metrics, keyed by metric
        // id, to find the metric whose history is wanted.
        Map<String, Metric> lastMetrics = metricsService.getLastKnownMetrics_NT(mes, MetricTargetType.MODEL_EVALUATION_STORE);
        Metric lookedUpMetric = MetricsService.lookupMetric(metricLookup, lastMetrics);

        // An unknown lookup fails with NotFoundException that names both the lookup and the store.
        // A known one has its history fetched by its resolved id.
        if (lookedUpMetric  == null) {
            throw new NotFoundException("Metric: '" +  metricLookup  + "' does not exist on model evaluation store " + projectKey + "." + mesId + ".");
        }

        // The history is fetched by the resolved metric's id, not by the raw lookup string, at
        // store level and outside the transaction.
        return metricsService.getMetricData_NT(mes, MetricTargetType.MODEL_EVALUATION_STORE, null, lookedUpMetric.getId(), true);
    }

    @AuditedCall({"msgType", "modelevaluationstore-compute-status",
            "projectKey", "${projectKey}", "mesId", "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/actions/computeMetrics", method = RequestMethod.POST)
    public FutureResponse<?> computeMetrics(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String mesId, @RequestParam(required = false) String evaluationId) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            // Launching a computation needs WRITE_CONF, even though only a read transaction is
            // opened.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            ModelEvaluationStore mes = modelEvaluationStoresCRUDService.getMandatory(projectKey, mesId);

            ProbesSet probesToCompute = null;
            // The whole request body is read here. An empty body means the store's own probes set,
            // while a non-empty one must parse as a ProbesSet.
            String body = IOUtils.toString(req.getInputStream());
            if (body != null && body.length() > 0) {
                probesToCompute = JSON.parse(body, ProbesSet.class);
            } else {
                logger.info("Probes to compute not specified, using the ones from the MES");
                probesToCompute = mes.metrics;
            }
            Partition p = null;
            // An explicit evaluationId picks that evaluation's partition. Without one, the latest
            // evaluation id from the store is used instead.
            if (StringUtils.isNotEmpty(evaluationId)) {
                p = MetricsComputationService.fakeMEVersionPartition(evaluationId);
            } else {
                evaluationId = modelEvaluationStoresCRUDService.getLatestEvaluationId(projectKey, mesId);
                p = MetricsComputationService.fakeMEVersionPartition(evaluationId);
            }
            // The environment marks the run as not started from a build and copies the graphite
            // URL and prefix from the general settings.
            MetricsComputationService.MetricsComputationEnvironment environment  = new MetricsComputationService.MetricsComputationEnvironment();
            environment.startedFromBuild = false;
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
            environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
            environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;
            // The computation is launched and then waited on while the read transaction is still
            // open, so the response carries the final result rather than a pending future.
            FutureResponse<?> fr = metricsLaunchService.launchComputeMetrics(authCtx, mes, p, probesToCompute,
                    new MetricsEngineDesc.MetricsEngineContext(authCtx), environment);
            fr = futureService.waitForFinalResponse(fr);
            return fr;
        }
    }

    @AuditedCall({"msgType", "modelevaluationstore-run-checks",
            "projectKey", "${projectKey}", "mesId", "${mesId}", "evaluationId", "${evaluationId}"})
    @RequestMapping(value = "/{mesId}/actions/runChecks", method = RequestMethod.POST)
    public void runChecks(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String mesId,
            @RequestParam(required = false)String evaluationId) throws Exception {

        AuthCtx authCtx;
        ModelEvaluationStore mes;
        ChecksSet checks;

        MetricsComputationService.MetricsComputationEnvironment environment;
        Partition p = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Running checks also needs WRITE_CONF, even though only a read transaction is opened.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            mes = modelEvaluationStoresCRUDService.getMandatory(projectKey, mesId);

            // A non-empty body is resolved into a checks set against this store. An empty body
            // falls back to the store's own metricsChecks.
            String body = IOUtils.toString(req.getInputStream());
            if (body != null && body.length() > 0) {
                checks = ChecksResolver.resolve(body, mes);
            } else {
                logger.info("Checks set not specified, using the MES' own checks set");
                checks = mes.metricsChecks;
            }

            environment  = new MetricsComputationService.MetricsComputationEnvironment();
            environment.startedFromBuild = false;
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
            environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
            environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;
            // An empty evaluationId is replaced by the store's latest evaluation id before launch.
            if (StringUtils.isEmpty(evaluationId)) {
                evaluationId = modelEvaluationStoresCRUDService.getLatestEvaluationId(projectKey, mesId);
            }
        }
        // Unlike computeMetrics, the checks run is launched and awaited after the read transaction
        // has closed. The run origin is tagged as the public API.
        FutureResponse<AbstractCheckReport.MetricsCheckReport> fr = metricsLaunchService.launchRunChecks(authCtx, mes, evaluationId, checks, environment, new DataQualityRunOrigin.PublicAPI());
        fr = futureService.waitForFinalResponse(fr);
        // The method has no @ResponseBody, so the final future response is written to the servlet
        // response by hand as JSON.
        writeJSON(resp, fr);
    }

    // Request body for createCustomME. Only evaluationId and name are public; metrics, labels,
    // predictionType and the optional fullModelId string are package-private.
    public class CreateCustomModelEvaluation {
        public String evaluationId;
        public String name;
        List<KernelsModelEvaluationStoresService.ModelCustomEvaluationMetricWithValue> metrics;
        List<SimpleKeyValue> labels;
        PredictionMLTask.PredictionType predictionType;
        String fullModelId;

    }

    @AuditedCall({"msgType", "modelevaluationstore-add-custom-evaluation",
            "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations", method = RequestMethod.POST)
    public AbstractModelEvaluation createCustomME(HttpServletRequest req,
                                                  @PathVariable String projectKey,
                                                  @PathVariable String mesId,
                                                  @RequestBody CreateCustomModelEvaluation params) throws Exception {
        // The store must be TABULAR. This check opens its own read transaction, before the
        // caller's auth context is resolved.
        ensureTabularStore(projectKey, mesId, "Add custom Evaluation");
        // Only binary classification, regression, multiclass or an absent prediction type pass.
        // For example TIMESERIES_FORECAST is refused with a message that quotes the rejected type.
        require(params.predictionType== PredictionMLTask.PredictionType.BINARY_CLASSIFICATION || params.predictionType==PredictionMLTask.PredictionType.REGRESSION ||
                params.predictionType==PredictionMLTask.PredictionType.MULTICLASS || params.predictionType==null, "Cannot use prediction type \"" + params.predictionType + "\".");

        FullModelId fmi = null;
        SavedModel sm = null;
        AuthCtx authCtx;
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // fullModelId is optional. When set, it is parsed and its saved model must exist in
            // the model's own project, which need not be the URL project, and be readable.
            if (StringUtils.isNotEmpty(params.fullModelId)) {
                fmi = FullModelId.parse(params.fullModelId);
                // Read access is checked on the store that the fullModelId points to. That id is
                // parsed with the URL project as its default project.
                projectsService.failIfNoReadAccess(authCtx, ModelLikeId.parse(params.fullModelId, projectKey).getUnderlyingStore(), projectKey);
                // The saved model is loaded from the model id's own project, so a missing saved
                // model fails the request here.
                sm = savedModelsCRUDService.getMandatory(fmi.getProjectKey(), fmi.getSavedModelID());
            }
            // WRITE_CONF on the URL project is checked only after the optional saved-model checks
            // have passed.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            mes = modelEvaluationStoresCRUDService.getMandatory(projectKey, mesId);
        }

        // The evaluation is created after the read transaction closes. sm and fmi are still null
        // when no fullModelId was given.
        AbstractModelEvaluation evaluation = kernelsModelEvaluationStoresService.createCustomModelEvaluation(authCtx, mes, params.evaluationId, params.name, params.metrics, params.labels, params.predictionType, sm, fmi);
        // This environment keeps its default values: unlike computeMetrics, neither
        // startedFromBuild nor the graphite settings are set.
        MetricsComputationService.MetricsComputationEnvironment environment  = new MetricsComputationService.MetricsComputationEnvironment();
        // Metrics are scooped for the partition of the id carried on the returned evaluation,
        // rather than the id sent in the request.
        metricsComputationService.scoopAndSaveMetrics(authCtx, mes, MetricsComputationService.fakeMEVersionPartition(evaluation.ref.evaluationId), environment);
        return evaluation;
    }

    @AuditedCall({"msgType", "modelevaluationstore-compute-status",
            "projectKey", "${projectKey}", "mesId", "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/actions/computeMetricsFromIds", method = RequestMethod.POST)
    public FutureResponse<?> computeMetricsFromIds(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String mesId,
            @RequestParam(required = false) String evaluationId) throws Exception {


        try (Transaction t = transactionService.beginRead()) {

            final AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            ModelEvaluationStore mes = modelEvaluationStoresCRUDService.getMandatory(projectKey, mesId);

           logger.info("Start to compute");

            // The body lists metric ids. Only the probes of the store that produce those ids are
            // computed.
            MetricUtils.CustomMetricsSet cms = getRequestBodyAs(req, MetricUtils.CustomMetricsSet.class);

            ProbesSet datasetProbes = mes.metrics;
            // The probes are picked from the store's own metrics, so an id the store does not
            // define can only narrow the set and never adds a probe.
            ProbesSet probesToCompute = MetricUtils.probesSetFromMetricIds(datasetProbes, cms.metricIds);

            Partition p = null;
            // The same rule as computeMetrics applies: an explicit evaluation, or else the store's
            // latest one.
            if (StringUtils.isNotEmpty(evaluationId)) {
                p = MetricsComputationService.fakeMEVersionPartition(evaluationId);
            } else {
                evaluationId = modelEvaluationStoresCRUDService.getLatestEvaluationId(projectKey, mesId);
                p = MetricsComputationService.fakeMEVersionPartition(evaluationId);
            }
            logger.info("Will compute: " + JSON.log(probesToCompute));
            MetricsComputationService.MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();
            environment.startedFromBuild = false;
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
            environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
            environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;
            // As in computeMetrics, the computation is launched and awaited inside the open read
            // transaction.
            FutureResponse<?> fr = metricsLaunchService.launchComputeMetrics(authCtx, mes, p, probesToCompute,
                    new MetricsEngineDesc.MetricsEngineContext(authCtx), environment);

            fr = futureService.waitForFinalResponse(fr);

            return fr;
        }
    }

    @AuditedCall({"msgType", "modelevaluationstore-download-sample",
            "projectKey", "${projectKey}", "mesId", "${mesId}", "evaluationId", "${evaluationId}"})
    @RequestMapping(value = "/{mesId}/evaluations/{evaluationId}/sample", method = RequestMethod.GET)
    public void getSample(HttpServletRequest req, HttpServletResponse resp,
                          @PathVariable String projectKey,
                          @PathVariable String mesId,
                          @PathVariable String evaluationId) throws Exception {
        // Only TABULAR stores have this sample file. The download itself goes through getItem with
        // the fixed name sample_scored.csv.gz.
        ensureTabularStore(projectKey, mesId, "Sample computation");
        getItem(req, resp, projectKey, mesId, evaluationId, "sample_scored.csv.gz");
    }

    // Body of the deprecated computeDataDrift endpoint. It differs from ComputedDriftRequest only
    // in naming its parameters dataDriftParams.
    @Deprecated
    public static class ComputedDataDriftRequest {
        DriftParams dataDriftParams;
        String referenceId;
    }

    @AuditedCall({"msgType", "modelevaluationstore-drift-compute",
            "projectKey", "${projectKey}", "mesId", "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/{evaluationId}/computeDataDrift", method = RequestMethod.POST)
    @Deprecated // replaced by #computeDrift
    public FutureResponse<DriftResult> computeDataDrift(HttpServletRequest req,
                                          @PathVariable String projectKey,
                                          @PathVariable String mesId,
                                          @PathVariable String evaluationId,
                                          @RequestBody ComputedDataDriftRequest driftRequest) throws Exception {
        // Missing drift parameters are replaced by a default DriftParams, and a null referenceId
        // lets getDriftResult pick the reference on its own.
        DriftParams driftParams = driftRequest.dataDriftParams == null ? new DriftParams() : driftRequest.dataDriftParams;
        ensureTabularStore(projectKey, mesId, "Drift computation");
        return this.getDriftResult(req, projectKey, mesId, evaluationId, driftParams, driftRequest.referenceId);
    }

    // Body of computeDrift. A null driftParams means default parameters, and a null referenceId
    // means an automatically chosen reference.
    public static class ComputedDriftRequest {
        DriftParams driftParams;
        String referenceId;
    }

    @AuditedCall({"msgType", "modelevaluationstore-drift-compute",
            "projectKey", "${projectKey}", "mesId", "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/{evaluationId}/computeDrift", method = RequestMethod.POST)
    public FutureResponse<DriftResult> computeDrift(HttpServletRequest req,
                                          @PathVariable String projectKey,
                                          @PathVariable String mesId,
                                          @PathVariable String evaluationId,
                                          @RequestBody ComputedDriftRequest driftRequest) throws Exception {
        // Same defaulting as the deprecated endpoint. Both endpoints then share the tabular check
        // and getDriftResult.
        DriftParams driftParams = driftRequest.driftParams == null ? new DriftParams() : driftRequest.driftParams;
        ensureTabularStore(projectKey, mesId, "Drift computation");
        return this.getDriftResult(req, projectKey, mesId, evaluationId, driftParams, driftRequest.referenceId);
    }

    // No privilege is checked here, only the store's existence and flavor. retrieveOrBeginRead
    // reuses a transaction already attached, as when getSchema calls it, or opens one otherwise.
    // For an LLM store and task "Drift computation", the message reads "<id> is an LLM evaluation
    // store. Drift computation is only available for model evaluation stores".
    private void ensureTabularStore(String projectKey, String mesId, String task) throws IOException {
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            mes = modelEvaluationStoresCRUDService.getMandatory(projectKey, mesId);
        }
        var flavor = mes.mesFlavor;
        if (flavor != ModelEvaluationStore.ModelEvaluationStoreFlavor.TABULAR) {
            throw new IllegalArgumentException(String.format("%s is an %s evaluation store. " +
                            "%s is only available for model evaluation stores",
                    mes.getId(), flavor, task));
        }
    }

    // The auth context is cast to DSSAuthCtx, because startDriftComputation takes that type. Read
    // access is required on both the current evaluation's store and the reference's store.
    private FutureResponse<DriftResult> getDriftResult(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String mesId, @PathVariable String evaluationId, DriftParams driftParams, String referenceId) throws Exception {
        DSSAuthCtx authCtx;
        FullModelEvaluationId currentMe;
        ModelLikeId reference;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            currentMe = new FullModelEvaluationId(projectKey, mesId, evaluationId);
            projectsService.failIfNoReadAccess(authCtx, currentMe.getUnderlyingStore(), projectKey);
            // Without a referenceId, the service picks a reference. None found, or one whose main
            // folder does not exist, is refused. A given referenceId is parsed with the URL
            // project as its default.
            if (referenceId == null) {
                reference = modelEvaluationService.getReferenceForDrift(currentMe);
                if (reference == null || !reference.getMainFolder().exists())
                    throw new IllegalArgumentException("Could not automatically determine a suitable " +
                            "reference model / evaluation");
            } else {
                reference = ModelLikeId.parse(referenceId, projectKey);
            }
            projectsService.failIfNoReadAccess(authCtx, reference.getUnderlyingStore(), projectKey);
        }
        // The drift computation starts after the read transaction closes. Its future is returned
        // without waiting, unlike the metrics and checks endpoints.
        return modelEvaluationService.startDriftComputation(authCtx, projectKey, reference, currentMe, driftParams);
    }

    @AuditedCall({"msgType", "modelevaluationstore-download-schema",
            "projectKey", "${projectKey}", "mesId", "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/{evaluationId}/schema", method = RequestMethod.GET)
    public Schema getSchema(HttpServletRequest req, HttpServletResponse resp,
                                               @PathVariable String projectKey,
                                               @PathVariable String mesId,
                                               @PathVariable String evaluationId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The tabular check runs inside this read transaction and reuses it through
            // retrieveOrBeginRead.
            ensureTabularStore(projectKey, mesId, "Schema computation");
            FullModelEvaluationId currentMe = new FullModelEvaluationId(projectKey, mesId, evaluationId);
            // The schema is read from the scored data of the evaluation named in the URL.
            return currentMe.getScoredSchema();
        }
    }

    @AuditedCall({"msgType", "modelevaluationstore-save-meta",
            "projectKey", "${projectKey}", "mesId", "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/{evaluationId}/user-meta", method = RequestMethod.PUT)
    public String setEvaluationMeta(HttpServletRequest req,
                                    @PathVariable String projectKey,
                                    @PathVariable String mesId,
                                    @PathVariable String evaluationId) throws Exception {
        // The body must parse as BaseUserMeta, and it replaces the evaluation's whole userMeta. It
        // is not merged into the existing one.
        FullModelEvaluationId fmeId = new FullModelEvaluationId(projectKey, mesId, evaluationId);
        BaseUserMeta meta = getRequestBodyAs(req, BaseUserMeta.class);
        String commitMessage = "Updated user meta of model evaluation " + fmeId;

        final AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The evaluation is loaded, changed and saved inside the write transaction, and only
            // then committed.
            AbstractModelEvaluation me = modelEvaluationService.getModelEvaluation(fmeId);
            me.userMeta = meta;
            modelEvaluationService.save(me);
            t.commit(commitMessage);
        }
        return commitMessage;
    }

    @AuditedCall({"msgType", "modelevaluationstore-get-per-timeseries-metrics",
            "projectKey", "${projectKey}", "mesId", "${mesId}", "evaluationId", "${evaluationId}"})
    @ResponseBody
    @RequestMapping(value = "/{mesId}/evaluations/{evaluationId}/per-timeseries-metrics", method = RequestMethod.GET)
    public void getPerTimeseriesMetrics(HttpServletRequest req, HttpServletResponse resp,
                                                       @PathVariable String projectKey,
                                                       @PathVariable String mesId,
                                                       @PathVariable String evaluationId) throws Exception {
        // The auth context is resolved before the read transaction. That transaction then covers
        // only the READ_CONF check.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        ensureTabularStore(projectKey, mesId, "Per time series metrics retrieval");
        FullModelEvaluationId fmeId = new FullModelEvaluationId(projectKey, mesId, evaluationId);
        // Only time series forecasting evaluations have per-series metrics. Any other prediction
        // type is refused before the performance data is read.
        if (fmeId.getPredictionType() != PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
            throw new IllegalArgumentException("Can only fetch per time series metrics for time series forecasting models");
        }
        TimeseriesForecastingModelPerf modelPerf = fmeId.getTimeseriesForecastingPerf(true);
        // perTimeseriesMetrics must be non-null here, as Map.of rejects null values. The output is
        // a JSON object with the single key perTimeseries.
        writeJSON(resp, Map.of("perTimeseries", modelPerf.perTimeseriesMetrics));
    }
    /* ************** Internal helper functions ************** */

    private void getItem(HttpServletRequest req, HttpServletResponse resp,
                         String projectKey, String mesId, String evaluationId,
                         String itemPath) throws Exception {

        // The download handler is prepared inside the read transaction but declared outside it, so
        // it can still be called once the transaction has closed.
        final Callable<Void> callableDownloadHandler;

        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ModelEvaluationStore mes = kernelsModelEvaluationStoresService.getMandatoryUnsafe(projectKey, mesId);
            AbstractModelEvaluation me = kernelsModelEvaluationStoresService.getEvaluation(mes, evaluationId);
            // The handler is bound to the servlet response, so calling it writes the named file of
            // this evaluation.
            callableDownloadHandler = kernelsModelEvaluationStoresService.handleDownloadRequest(me, itemPath, resp);
        }
        // the download itself runs outside the read transaction
        callableDownloadHandler.call();
    }

    private MetricsService.ComputedMetrics getComputedMetricsForEvaluation_NT(ModelEvaluationStore mes, final String evaluationId) throws Exception {
        // The caller must have closed its transaction before calling this helper, or the assertion
        // fails.
        TransactionContext.assertNoAttachedTransaction();

        // The listing uses the store's displayed state when the store has a metrics set, and null
        // when it has none.
        MetricsService.ComputedMetrics list = metricsService.listComputedMetrics_NT(mes, MetricTargetType.MODEL_EVALUATION_STORE, mes.metrics != null ? mes.metrics.displayedState : null, true);

        MetricsService.ComputedMetrics restricted = new MetricsService.ComputedMetrics();
        // Keeps only metrics that have a value for this evaluation, with evaluation ids standing
        // in for partitions. Take a metric with partitionsWithValue [ev1, ev2] and evaluationId
        // ev2: it comes back with partitionsWithValue [ev2], only the lastValues whose
        // partition is ev2, and ev2's value as its own. A metric with no value for ev2 is dropped.
        for (MetricsService.ComputedMetric computedMetric: list.metrics) {
            String match = null;

            for (String computedMetricPartition : computedMetric.partitionsWithValue) {
                if (evaluationId.equals(computedMetricPartition)) {
                    match = computedMetricPartition;
                    break;
                }
            }
            if (match != null) {
                computedMetric.partitionsWithValue = Lists.newArrayList(match);
                computedMetric.lastValues = computedMetric.lastValues.stream()
                        .filter(lv -> StringUtils.equals(lv.partition, evaluationId))
                        .collect(Collectors.toList());
                // This takes it for granted that a metric listing the evaluation in
                // partitionsWithValue also has a matching lastValue. The metric objects from the
                // listing are changed in place.
                MetricsService.MetricValuePoint own = computedMetric.lastValues.get(0);
                computedMetric.partition = own.partition;
                computedMetric.value = own.value;
                computedMetric.computed = own.time;
                restricted.metrics.add(computedMetric);
            }
        }
        // The result holds only the metrics restricted to this evaluation. It is empty when none
        // has a value for it.
        return restricted;
    }

    // One static logger, under the dip.api.modelevaluationstores category, serves all handlers for
    // their informational messages.
    static DKULogger logger = DKULogger.getLogger("dip.api.modelevaluationstores");
}
